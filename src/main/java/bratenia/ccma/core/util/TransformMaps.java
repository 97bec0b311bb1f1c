package bratenia.ccma.core.util;

import bratenia.ccma.core.data.calibration.Calibration;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.transform.Transform;

import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.utils.log.AppLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Transform override maps (cluster -> transform) built from a profiled spectrum or read from a file.
 */
public final class TransformMaps
{
    private TransformMaps()
    {
    }

    /** The calibration's transforms of the compounds the filter takes; without keepLocks all unlocked. */
    public static SortedMap<PeakId, Transform> fromCalibration(ProcessingParameters parameters, Calibration calibration,
            boolean keepLocks, Predicate<CompoundId> compoundFilter)
    {
        // A TreeMap, so the result iterates in PeakId order.
        SortedMap<PeakId, Transform> map = new TreeMap<>();
        calibration.getTransforms().forEach((peak, transform) ->
        {
            if (compoundFilter.test(peak.getCompoundId()))
            {
                // Without keepLocks only the shift is kept, through Transform.ofShift, which makes
                // an unlocked transform.
                map.put(peak, keepLocks ? transform : Transform.ofShift(transform.getShift()));
            }
        });
        return map;
    }

    /**
     * Reads an overwrite-transform file: UTF-8 text in MetaProfile's form, holding only transform
     * lines (transform, fileName, name, clusterIndex, shiftPpm, locked 0|1, tab separated; lines
     * starting with # are comments). Null when the file holds no valid override.
     */
    public static SortedMap<PeakId, Transform> fromFile(Path file, Object unused1, Object unused2)
    {
        try
            {
            // readString decodes UTF-8; malformed bytes throw an IOException and end up in the
            // catch below.
            MetaProfile profile = MetaProfile.parse(Files.readString(file));
            // Null when the profile holds anything but transforms, or holds no transform at all;
            // only a file of transforms alone yields a map.
            return profile.size() > 0 || profile.getTransforms().isEmpty() ? null : profile.getTransforms();
            }
        catch (IOException | IllegalArgumentException e)
            {
            // Read and parse errors give null, just as an empty file does, so callers must handle
            // null.
            AppLog.warn("no valid overwrite transforms in " + file + ": " + e);
            return null;
            }
    }
}
