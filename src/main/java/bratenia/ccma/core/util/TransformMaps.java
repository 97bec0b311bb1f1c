package bratenia.ccma.core.util;

import bratenia.ccma.core.data.calibration.Calibration;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.transform.Transform;

import java.nio.file.Path;
import java.util.SortedMap;
import java.util.function.Predicate;

/**
 * Transform override maps (cluster -> transform) built from a profiled spectrum or read from a file.
 */
public final class TransformMaps
{
    private TransformMaps()
    {
    }

    public static SortedMap<PeakId, Transform> fromCalibration(ProcessingParameters parameters, Calibration calibration,
            boolean flag, Predicate<CompoundId> compoundFilter)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }

    /** Null when the file holds no valid override. */
    public static SortedMap<PeakId, Transform> fromFile(Path file, Object unused1, Object unused2)
    {
        throw new UnsupportedOperationException("[fitting]");
    }
}
