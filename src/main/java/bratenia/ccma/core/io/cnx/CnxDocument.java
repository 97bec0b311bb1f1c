package bratenia.ccma.core.io.cnx;

import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.SpectrumData;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A .cnx document: header, spectrum and profile. The profile is the live object: edits on it are saved.
 */
public class CnxDocument
{
// ------------------------------ FIELDS ------------------------------
    private final CnxHeader header;
    private final SpectrumData spectrumData;
    private final MetaProfile profile;

// --------------------------- CONSTRUCTORS ---------------------------
    public CnxDocument(CnxHeader header, SpectrumData spectrumData, MetaProfile profile)
    {
        // A missing header or profile becomes an empty one, so these getters never return null.
        this.header = (header == null) ? new CnxHeader() : header;
        // The spectrum is required; null throws here.
        this.spectrumData = checkNotNull(spectrumData);
        this.profile = (profile == null) ? new MetaProfile() : profile;
    }

// -------------------------- ACCESSOR METHODS --------------------------
    public CnxHeader getHeader()
    {
        return header;
    }

    public SpectrumData getSpectrumData()
    {
        return spectrumData;
    }

    public MetaProfile getProfile()
    {
        return profile;
    }
}
