package bratenia.ccma.core.io.profile;

import bratenia.ccma.core.files.check.FileStatus;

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
        throw new UnsupportedOperationException("[batch-fit]");
    }

    public static ProfileData read(Path file)
    {
        throw new UnsupportedOperationException("[batch-fit]");
    }
}
