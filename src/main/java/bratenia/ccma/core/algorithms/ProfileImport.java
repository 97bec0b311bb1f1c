package bratenia.ccma.core.algorithms;

import bratenia.ccma.batch.wizard.BatchEditModel;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;

public final class ProfileImport
{
    private ProfileImport()
    {
    }

    /** The profile with the model's source profile imported as its import settings say. */
    public static MetaProfile importProfile(BatchEditModel model, MetaProfile profile, Spectrum spectrum)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
