package bratenia.ccma.core.io.profile;

import bratenia.ccma.core.data.calibration.Calibration;
import bratenia.ccma.core.files.check.FileStatus;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;

import java.nio.file.Path;

/**
 * Reads the profile part of a .cnx (through CnxFiles).
 */
public final class ProfileFiles
{
    private ProfileFiles()
    {
    }

    public static FileStatus checkAccess(Path file)
    {
        // Maps by ordinal, so FileStatus must list its constants in the same order as the
        // validation result.
        return FileStatus.values()[CnxFiles.validate(file).ordinal()];
    }

    /** Null when the file cannot be read. */
    public static ProfileData read(Path file)
    {
        CnxDocument document = CnxFiles.read(file);
        // The parameters come from the spectrum data and the calibration from the document's
        // profile.
        return document == null ? null : new ProfileData(document.getSpectrumData().getProcessingParameters(),
                new Calibration(document.getProfile()));
    }
}
