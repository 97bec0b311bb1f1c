package bratenia.ccma.processor;

import bratenia.ccma.ProfilerFixture;
import bratenia.ccma.Simulated;
import bratenia.ccma.application.Product;
import bratenia.ccma.application.events.ApplicationEvents;
import bratenia.ccma.application.events.ApplicationListener;
import bratenia.ccma.application.events.io.OpenFileHandler;
import bratenia.ccma.application.preferences.AppPreferences;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.util.DragAndDropHandler;
import bratenia.ccma.core.util.processing.spline.SplineConfig;
import bratenia.ccma.core.util.processing.spline.SplineMethod;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.fitting.ops.SendToProcessor;
import bratenia.ccma.profiler.fitting.ops.file.AutoSaveSession;
import bratenia.ccma.profiler.fitting.ops.file.OpenFileRequest;
import bratenia.ccma.profiler.fitting.ops.file.ReleaseSession;
import bratenia.ccma.ui.spline.SplineSettingsMenu;
import bratenia.utils.status.Busy;
import bratenia.utils.threads.FxUtils;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import lombok.SneakyThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessorTest
{
    /**
     * Set on the FX thread when the Processor opens. fx() submits to it, so fx() works only after
     * that point.
     */
    private ProcessorWindow window;

    @Test
    void findsResetsRemembersAndLoadsBaselinesOfTheProfilersSpectrum(@TempDir Path dir) throws Exception
    {
        // A simulated spectrum on a known smooth baseline, opened in the Profiler and sent to the Processor.
        Spectrum clean = (Spectrum) Simulated.document(new String[] {"lactate", "alanine", "citrate"}, new double[] {2, 1, 1}, 0).getSpectrumData();
        double[] known = new double[Simulated.POINTS];
        double[] raw = clean.getRawReal().clone();
        for (int i = 0; i < raw.length; i++)
            {
            // 0.05 to 0.08 times the scale factor, since 3 * i / length stays below pi. The
            // tolerances below use the same factor.
            known[i] = clean.getScaleFactor() * (0.05 + 0.03 * Math.sin(3.0 * i / raw.length));
            raw[i] += known[i];
            }
        Path file = dir.resolve("baseline.cnx");
        // Real part only; the imaginary part is all zeros.
        CnxFiles.write(file, new CnxDocument(null, new Spectrum(600, 2700, -0.2, raw, new double[raw.length], ProcessingParameters.DEFAULT, null), null));
        ProfilerWindow profiler = ProfilerFixture.start();
        ProfilerFixture.run(new ReleaseSession(profiler, false)); // a Processor left open by another test closes
        // The listener is added after ReleaseSession, so only events from here on are recorded.
        // The final check reads the last two.
        List<String> events = new ArrayList<>();
        ApplicationEvents.getInstance().addListener(new ApplicationListener()
        {
            @Override
            public void applicationStarted(Product product)
            {
                events.add("started " + product);
            }

            @Override
            public void applicationStopped(Product product)
            {
                events.add("stopped " + product);
            }
        });
        AppPreferences.set("platform.baseline.correction.lastused.breakpoints", null); // no baseline stored yet
        ProfilerFixture.run(new OpenFileRequest(profiler, new OpenFileHandler(), file));
        ProfilerFixture.run(new SendToProcessor(profiler));
        FxUtils.runAndWait(() -> window = ProcessorWindow.open(profiler.getState()));
        Spectrum spectrum = profiler.getState().getSpectrum();
        Node root = window.getOwner().getScene().getRoot();
        // The first combo box in the panel is taken as the spline method combo.
        ComboBox<SplineMethod> combo = (ComboBox<SplineMethod>) root.lookup(".combo-box");
        // The first button with text. Its label switches among find, reset and load.
        Button find = (Button) root.lookupAll(".button").stream().filter(b -> !((Button) b).getText().isEmpty()).findFirst().get();

        // Last baseline chosen with none stored stays chosen until its load button finds none; then the method in use comes back.
        fx(() -> combo.setValue(SplineMethod.LAST_BASELINE));
        assertEquals("Load baseline breakpoints", find.getText());
        fx(find::fire);
        assertEquals("Find baseline", find.getText());

        for (SplineMethod method: new SplineMethod[] {SplineMethod.WHITTAKER_SPLINE, SplineMethod.BXR_SPLINE, SplineMethod.CMX_SPLINE})
            {
            fx(() -> combo.setValue(method));
            fx(find::fire);
            // Each method must recover the known baseline to within 0.5% of the scale factor. The
            // second press resets the baseline to null.
            assertArrayEquals(known, spectrum.getProcessingParameters().getBaseline(), 0.005 * clean.getScaleFactor(), method.toString());
            assertEquals("Reset baseline", find.getText());
            fx(find::fire);
            assertNull(spectrum.getProcessingParameters().getBaseline());
            }

        // A lambda moved by the keyboard, with no drag, is kept: the settings menu shown again shows it.
        fx(() -> combo.setValue(SplineMethod.WHITTAKER_SPLINE));
        Button settings = (Button) root.lookupAll(".button").stream().filter(b -> ((Button) b).getTooltip() != null && ((Button) b).getTooltip().getText().startsWith("Settings")).findFirst().get();
        fx(settings::fire);
        SplineSettingsMenu menu = (SplineSettingsMenu) Window.getWindows().stream().filter(SplineSettingsMenu.class::isInstance).findFirst().get();
        // increment() moves the slider as a key press would, with no drag.
        fx(menu.getWhLambdaSlider()::increment);
        double lambda = menu.getWhLambdaSlider().getValue();
        fx(menu::hide);
        fx(settings::fire);
        assertEquals(lambda, menu.getWhLambdaSlider().getValue());
        fx(menu::hide);

        fx(() -> combo.setValue(SplineMethod.LINEAR));
        fx(find::fire);
        // The linear baseline is checked at its first point only, to within 1%.
        assertEquals(known[0], spectrum.getProcessingParameters().getBaseline()[0], 0.01 * clean.getScaleFactor());

        // The Whittaker baseline, written to the preferences as the last baseline is chosen, is rebuilt from them.
        fx(() -> combo.setValue(SplineMethod.WHITTAKER_SPLINE));
        fx(find::fire);
        double[] whittaker = spectrum.getProcessingParameters().getBaseline();
        fx(() -> combo.setValue(SplineMethod.LAST_BASELINE));
        // Choosing Last baseline alone, with no press, applies the stored Whittaker baseline.
        assertArrayEquals(whittaker, spectrum.getProcessingParameters().getBaseline(), 1e-9);

        // Saved by the Profiler, then dropped on the panel after a reset, the file's baseline loads back
        // (its method, Last baseline, set in the combo loads the last baseline, the same, once more).
        ProfilerFixture.run(new AutoSaveSession(profiler, false));
        fx(() -> combo.setValue(SplineMethod.LINEAR));
        assertNull(spectrum.getProcessingParameters().getBaseline());
        // Calls the private handleFiles(List) on the centre's drop handler, which must therefore
        // be a DragAndDropHandler.
        fx(() -> drop(((BorderPane) root).getCenter().getOnDragDropped(), file));
        // One more round of Processor tasks and FX updates, for the work the drop queued.
        fx(() -> { });
        assertArrayEquals(whittaker, spectrum.getProcessingParameters().getBaseline(), 1e-9);

        // Another spectrum opened in the Profiler reloads the Processor on it, where Last baseline applies the one last applied.
        ProfilerFixture.run(new AutoSaveSession(profiler, false));
        CnxFiles.write(dir.resolve("other.cnx"), Simulated.document(new String[] {"alanine"}, new double[] {1}, 0));
        ProfilerFixture.run(new OpenFileRequest(profiler, new OpenFileHandler(), dir.resolve("other.cnx")));
        assertTrue(window.getOwner().isShowing());
        assertEquals(profiler.getState().getSpectrum(), window.getSpectrum().getSpectrum());
        fx(() ->
            {
            root.applyCss(); // the new panel's combo gets its skin, which fires its actions
            ((ComboBox<SplineMethod>) root.lookup(".combo-box")).setValue(SplineMethod.LAST_BASELINE);
            });
        assertArrayEquals(whittaker, profiler.getState().getSpectrum().getProcessingParameters().getBaseline(), 1e-9);

        // Closing the spectrum in the Profiler closes the Processor.
        ProfilerFixture.run(new ReleaseSession(profiler, false));
        assertEquals(List.of("started PROCESSOR", "stopped PROCESSOR"), events.subList(events.size() - 2, events.size()));

        // Closing the Processor window itself updates the Profiler's actions, which leave the program not busy.
        ProfilerFixture.run(new OpenFileRequest(profiler, new OpenFileHandler(), file));
        ProfilerFixture.run(new SendToProcessor(profiler));
        // Hidden at once without fx(), because the window field still refers to the earlier
        // Processor.
        FxUtils.runAndWait(() -> ProcessorWindow.open(profiler.getState()).getOwner().hide());
        assertFalse(Busy.isBusy());
    }

    @Test
    void settingsKeepTheirTypesAndBreakpointsMustCoverTheSpectrum()
    {
        // Mixed Double, Integer, Boolean and String values. Map.equals compares values with
        // equals, so a 0 read back as 0.0 fails.
        Map<String, Object> settings = Map.of("wh_spline.lambda", 1e5, "wh_spline.num.bp", 0, "useCustomBPKey", true, "breakPointsString", "4.3 1.0,-0.2 2");
        assertEquals(settings, SplineDefaults.parseSettings(SplineMethod.WHITTAKER_SPLINE, SplineDefaults.serialize(settings)));
        SpectrumDocument document = new SpectrumDocument(new CnxDocument(null, Simulated.empty(), null));
        SplineConfig config = new SplineConfig(SplineMethod.LINEAR, null);
        assertEquals(2, SplineDefaults.evaluate(SplineDefaults.createFromBreakpoints(document, config, "4.3 1.0,-0.2 2"), 9)[0]);
        // Compared with the accepted string: the first ends at 1.0 instead of -0.2, the second has
        // one breakpoint, and the third has a value that is not a number.
        for (String incompatible: new String[] {"4.3 1,1.0 2", "4.3 1", "4.3 x,-0.2 2"})
            {
            assertNull(SplineDefaults.createFromBreakpoints(document, config, incompatible));
            }
    }

    @SneakyThrows
    private static void drop(Object handler, Path file)
    {
        // Looked up by name and parameter type, so renaming or changing handleFiles fails only at
        // run time.
        Method drop = DragAndDropHandler.class.getDeclaredMethod("handleFiles", List.class);
        drop.setAccessible(true);
        drop.invoke(handler, List.of(file));
    }

    /** Runs the action on the FX thread, then waits for the Processor's tasks and their screen updates. */
    private void fx(Runnable action) throws InterruptedException
    {
        FxUtils.runAndWait(action);
        // The latch counts down from a task submitted after the action's own. Waiting on it relies
        // on the Processor running its tasks in order. The 60 s limit fails the test instead of
        // letting it hang.
        CountDownLatch done = new CountDownLatch(1);
        window.submit(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        FxUtils.runAndWait(() -> { });
    }
}
