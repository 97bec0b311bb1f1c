/*
 * Writes a .cnx document and a compound pack to disk, reads each back and checks that header,
 * spectrum, profile and compounds come back equal.
 */
package bratenia.ccma.core;

import bratenia.ccma.Simulated;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.packs.CompoundPacks;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.core.computation.status.Status;
import bratenia.ccma.core.values.Concentration;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class CoreFilesTest
{
    @Test
    void cnxKeepsSpectrumHeaderAndProfile(@TempDir Path dir)
    {
        // DSS and lactate at 0.5 and 2.0, with a nonzero third argument.
        CnxDocument document = Simulated.document(new String[]{"dss", "lactate"}, new double[]{0.5, 2.0}, 0.01);
        document.getHeader().setTitle("urine 7");
        CompoundParams lactate = CompoundLibraries.getInstance().loadCompound(CompoundLibraries.getDefaultLibrary().find("lactate"));
        // A locked shift on lactate's peak 1 and a starred, concentration-locked entry test
        // whether the profile keeps flags as well as values.
        document.getProfile().setTransform(lactate.getPeakId(1), Transform.withLock(Transform.ofShift(0.004), true));
        document.getProfile().setEntry(lactate.getCompoundId(), ProfileEntry.of(Concentration.of(2.0)).withStar(true).withConcLock(true));
        Path file = dir.resolve("a.cnx");

        CnxFiles.write(file, document);
        CnxDocument read = CnxFiles.read(file);

        // The file just written must validate.
        assertEquals(Status.SUCCESS, CnxFiles.validate(file));
        assertEquals("urine 7", read.getHeader().getTitle());
        // Real data is compared through Spectrum copies of both documents.
        assertArrayEquals(new Spectrum(document.getSpectrumData()).getRealData(), new Spectrum(read.getSpectrumData()).getRealData());
        // Equal formatted text shows that every profile entry and transform survived.
        assertEquals(document.getProfile().format(), read.getProfile().format());
        assertEquals(Transform.withLock(Transform.ofShift(0.004), true), read.getProfile().getTransform(lactate.getPeakId(1)));
        // A path with no file behind it must not validate.
        assertNotEquals(Status.SUCCESS, CnxFiles.validate(dir.resolve("missing.cnx")));
    }

    @Test
    void packKeepsItsCompounds(@TempDir Path dir) throws Exception
    {
        List<CompoundParams> library = CompoundLibraries.getDefaultLibrary().getDefinitions();
        Path file = dir.resolve("all.pack");

        // The whole default library is written, so any compound field lost by the pack format
        // shows up below.
        CompoundPacks.writeCompounds(file, library);
        List<CompoundParams> read = CompoundPacks.readCompounds(file);

        assertEquals(library, read);
        // Besides object equality, the formatted text of both lists must match.
        assertEquals(CompoundPacks.format(library), CompoundPacks.format(read));
    }
}
