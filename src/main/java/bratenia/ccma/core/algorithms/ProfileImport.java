package bratenia.ccma.core.algorithms;

import bratenia.ccma.batch.wizard.BatchEditModel;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;

public final class ProfileImport
{
    private ProfileImport()
    {
    }

    /**
     * The profile with the chosen compounds of the model's source profile (entry and cluster
     * transforms) imported: compounds it lacks are added; profiled ones are replaced only when
     * overwriting, and locked ones only when also overriding locks.
     */
    public static MetaProfile importProfile(BatchEditModel model, MetaProfile profile, Spectrum spectrum)
    {
        // The source file is read again on every call.
        MetaProfile source = CnxFiles.read(model.getProfile()).getProfile();
        MetaProfile result = new MetaProfile(profile);
        for (CompoundId id : source.getCompounds())
        {
            // && binds tighter than ||. An existing compound is kept unless overwriting. When
            // overwriting, a constrained one is still kept unless locks are overridden.
            boolean keep = result.contains(id) && (!model.isOverwriteExisting() || result.isConstrained(id) && !model.isOverrideLocks());
            if (model.getCompoundFilter().test(id) && !keep)
            {
                result.removeCompound(id);
                result.setEntry(id, source.getEntry(id));
                // Only transforms of this compound's clusters are taken over; other compounds'
                // transforms stay.
                source.getTransforms().forEach((peak, transform) ->
                {
                    if (peak.getCompoundId().equals(id))
                    {
                        result.setTransform(peak, transform);
                    }
                });
            }
        }
        return result;
    }
}
