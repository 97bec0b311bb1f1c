/*
 * Lets the batch wizard user pick a baseline correction method and its spline parameters, and
 * keeps the shared BatchProcessState's baseline settings in step with that choice. The combo box
 * value and the popup's settings map both feed buildSettings, whose result is written to the state
 * whenever either changes; going the other way, applySettings copies the state's settings back
 * into the controls when the AUTO_BASELINE option is set. Choosing FROM_FILE or pressing the
 * import button runs BaselineImportTask, which asks for a file, reads its first baseline record
 * and stores those settings, restoring the earlier ones on cancel, failure or when no baseline is
 * found. Listeners bound in the constructor are removed in dispose.
 */
package bratenia.ccma.batchwizard.step;

import bratenia.ccma.batch.BatchWizard;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.core.data.event.StateListener;
import bratenia.ccma.core.data.record.RecordReader;
import bratenia.ccma.core.data.record.entry.BaselineRecord;
import bratenia.ccma.core.data.record.entry.DataRecord;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.io.data.DataFiles;
import bratenia.ccma.core.result.status.LoadStatus;
import bratenia.ccma.core.shared.Resources;
import bratenia.ccma.core.shared.baseline.BaselineCorrection.Settings;
import bratenia.ccma.core.util.processing.spline.SplineMethod;
import bratenia.ccma.core.shared.baseline.BaselineHistory;
import bratenia.ccma.core.ui.cell.baseline.SplineMethodCell;
import bratenia.ccma.core.ui.chooser.FileChooserDialog;
import bratenia.ccma.core.ui.control.AppTooltip;
import bratenia.ccma.core.ui.control.IconButton;
import bratenia.ccma.core.ui.control.context.DialogOwner;
import bratenia.ccma.core.ui.dialog.MessageDialogs;
import bratenia.ccma.core.ui.dialog.progress.DelayedDialog;
import bratenia.ccma.core.ui.dialog.wizard.StepTask;
import bratenia.ccma.ui.spline.SplineSettingsMenu;
import bratenia.ccma.core.ui.scaling.DimensionScaler;
import bratenia.utils.log.AppLog;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * This step is used to set the Baseline Correction corresponding method.
 *
 */
@SuppressWarnings("serial")
final class BcSettingsStep extends AbstractSettingsStep {

    /**
     * Settings ComboBox.
     */
    private final ComboBox<SplineMethod> splineComboBox = new ComboBox<>(FXCollections.observableArrayList(EnumSet
                    .complementOf(EnumSet.of(SplineMethod.NONE))));

    /**
     * Settings Button.
     */
    private final Button settingsButton =
            new IconButton("", Resources.getImage("/graphics/icons/processor/16x16/effect.settings.png"));

    /**
     * Popup shown when pressing the settings button.
     */
    private final SplineSettingsMenu baselinePopup = new SplineSettingsMenu(this.splineComboBox.valueProperty());

    /**
     * Import Button.
     */
    private final Button importButton =
            new IconButton("", Resources.getImage("/graphics/icons/filechooser/16x16/cnxfile.png"));

    /**
     * Settings listener.
     */
    private StateListener autoSplineListener;

    /**
     * Spline settings listener.
     */
    private InvalidationListener pointsListener;

    /**
     * Reference to this step's wizard.
     */
    private final BatchWizard wizard;

    /**
     * Constructor.
     *
     * @param wizard
     *            This step's wizard.
     * @param parent
     *            Parent step.
     */
    BcSettingsStep(final BatchWizard wizard, final BatchWizardModel parent) {
        super("bcSettingsStep", parent, Messages.batchProcessWizBcSummary$);
        this.wizard = wizard;

        // Default spline method.
        this.splineComboBox.setValue(SplineMethod.WHITTAKER_SPLINE);
        // Seeds the popup's settings map with the default break point count and a null break point
        // string before the first settings are built and before pointsListener is attached, so
        // these puts write nothing to the state.
        this.baselinePopup.getSettingsMap().put("wh_spline.num.bp", SplineDefaults.DEFAULT_BREAKPOINTS);
        this.baselinePopup.getSettingsMap().put("breakPointsString", null);

        ((BatchProcessState) this.getModel().getState()).setBaselineSettings(this.buildSettings());

        this.buildLayout();
        this.bindListeners();
        // Runs again after bindListeners, unlike the call inside buildLayout, so any change that
        // copying AUTO_BASELINE settings makes to the popup's map now reaches pointsListener and
        // is rebuilt into the state.
        this.applySettings();
    }

    @Override
    protected void dispose() {
        // The superclass removes the processing-steps listener; unbindListeners then removes this
        // step's own state listener, the button and combo handlers and the map listener.
        super.dispose();
        this.unbindListeners();
    }

    /**
     * Build the view.
     */
    private void buildLayout() {
        // Spline Selector initialization.
        this.splineComboBox.setCellFactory(__ -> new SplineMethodCell());
        // The button cell needs its own SplineMethodCell instance because the cell factory only
        // serves the drop-down list.
        this.splineComboBox.setButtonCell(new SplineMethodCell());

        // Settings button is enabled only if a spline with parameters is selected and the popup is hidden.
        this.settingsButton.disableProperty().bind(new ObjectBinding<Boolean>() {
            {
                // Depends on both the popup's showing state and the selected method, so the
                // binding recomputes when either of them changes.
                super.bind(BcSettingsStep.this.baselinePopup.showingProperty(),
                        BcSettingsStep.this.splineComboBox.valueProperty());
            }

            @Override
            protected Boolean computeValue() {
                final SplineMethod selection = BcSettingsStep.this.splineComboBox.getValue();
                // Only the three spline methods have parameters to edit; for example LINEAR gives
                // true (disabled), WHITTAKER_SPLINE with the popup hidden gives false (enabled),
                // and any method with the popup showing gives true.
                return !(EnumSet.of(SplineMethod.CMX_SPLINE, SplineMethod.WHITTAKER_SPLINE,
                        SplineMethod.BXR_SPLINE).contains(selection))
                        || BcSettingsStep.this.baselinePopup.isShowing();
            }
        });
        this.settingsButton.setMinWidth(Region.USE_COMPUTED_SIZE);

        // Build the layout.
        final Label description = new Label(Messages.batchProcessWizBcDescription$);
        final HBox buttonsBox =
                new HBox(DimensionScaler.scale(0.25), this.splineComboBox, this.settingsButton,
                        this.importButton);
        // Both boxes keep their preferred size rather than stretching to fill the step, and
        // TOP_CENTER keeps the content centred at the top.
        buttonsBox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        final VBox layout = new VBox(DimensionScaler.scale(2.0), description, buttonsBox);
        layout.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        layout.setAlignment(Pos.TOP_CENTER);
        this.getChildren().add(layout);
        // Sets completion and, when AUTO_BASELINE is on, copies the state's settings into the
        // controls; pointsListener is not attached yet at this point, so map changes made here
        // write nothing back.
        this.applySettings();

    }

    /**
     * Builds the correct baseline settings according to the selected value.
     *
     * @return The configured baseline settings.
     */
    private Settings buildSettings()
    {
        final Settings settings;

        // The result depends only on the current combo value and the popup's parameters, except
        // for LAST_BASELINE and FROM_FILE, which also touch the state or start a task.
        switch (this.splineComboBox.getValue()) {
            case LINEAR:
                // LINEAR carries no parameters, so only the method is passed.
                settings = new Settings(this.splineComboBox.getValue());
                break;

            case CMX_SPLINE:
            case WHITTAKER_SPLINE:
            case BXR_SPLINE:
                settings =
                        new Settings(this.splineComboBox.getValue(),
                                this.baselinePopup.getSplineSettings());
                break;

            case LAST_BASELINE:
                // loadLastBaseline fetches the last saved baseline from BaselineHistory and
                // already stores it in the state; the caller then stores the same object again.
                settings = this.loadLastBaseline();
                break;

            case FROM_FILE:
                settings =
                        new Settings(this.splineComboBox.getValue(),
                                this.baselinePopup.getSplineSettings());
                // The task is created here, before the caller writes the returned FROM_FILE
                // settings, so its originalSettings are the state's settings from before this
                // selection, and a cancel or failure returns the state to them. It gets no path,
                // so it shows a file chooser.
                this.getModel().getTaskRunner().execute(new BaselineImportTask(null));
                this.baselinePopup.selectCustomFrequency();
                break;

            default:
                // The combo box offers every SplineMethod except NONE; any of them not handled
                // above ends here.
                throw new IllegalStateException();
        }

        return settings;
    }

    /**
     * Set the action to be done then buttons of the view are pressed.
     */
    private void bindListeners()
    {
        final BatchProcessState fittingState = (BatchProcessState)this.getModel().getState();

        // Configure the button to import baselines.
        this.importButton.setOnAction((__) -> {
            // A null path makes the task open a file chooser; its originalSettings are the state's
            // current settings, put back if the user cancels or the file holds no usable baseline.
            this.getModel().getTaskRunner().execute(new BaselineImportTask(null));

        });

        // Add tooltip to the import button.
        final String tooltipStyle =
                "\n" + "    -fx-border-width: 5px;\n" + "    -fx-font-size: 14px ;\n" + "    -fx-background-radius: 4;\n"
                        + "    -fx-border-radius: 4;\n";
        final Tooltip loadingToolTip = new AppTooltip(Messages.baselineLoadingToolTip$);
        // The two second delay keeps the tooltip from appearing on a brief hover over the button.
        loadingToolTip.setShowDelay(Duration.seconds(2));
        loadingToolTip.setStyle(tooltipStyle);
        this.importButton.setTooltip(loadingToolTip);

        // Configure listeners.
        this.autoSplineListener = __ -> {
            this.applySettings();
        };
        // Only AUTO_SPLINE_BC changes trigger applySettings here; processing-step changes reach
        // the step through the superclass's listener.
        fittingState.addListener(this.autoSplineListener, BatchProcessState.Change.AUTO_SPLINE_BC);

        this.settingsButton.setOnAction((__) ->
        {
            // Toggles the popup, anchored below the settings button with no offset.
            if (this.baselinePopup.isShowing()) {
                this.baselinePopup.hide();
            } else {
                this.baselinePopup.show(this.settingsButton, Side.BOTTOM, 0, 0);
            }
        });

        // Each new method selection rebuilds and stores the settings, so picking LAST_BASELINE or
        // FROM_FILE takes effect at once through buildSettings.
        this.splineComboBox.setOnAction((__) -> {
            fittingState.setBaselineSettings(this.buildSettings());

        });
        // Any invalidation of the popup's settings map, such as a changed break point count,
        // rebuilds and stores the full settings for the current method.
        this.pointsListener = (Observable observable) -> {
            fittingState.setBaselineSettings(this.buildSettings());
        };

        this.baselinePopup.getSettingsMap().addListener(this.pointsListener);
    }

    /**
     * Unbind the related listeners.
     */
    private void unbindListeners() {
        final BatchProcessState fittingState = (BatchProcessState) this.getModel().getState();
        // Removal works because these fields hold the same listener instances that bindListeners
        // added.
        fittingState.removeListener(this.autoSplineListener);

        this.settingsButton.setOnAction(null);
        this.splineComboBox.setOnAction(null);
        this.importButton.setOnAction(null);
        this.baselinePopup.getSettingsMap().removeListener(this.pointsListener);
    }

    @Override
    protected void applySettings() {
        // The completion value set by the superclass is overridden at the end of this method, so
        // this step always ends complete.
        super.applySettings();
        final BatchProcessState fittingState = (BatchProcessState) this.getModel().getState();

        // update combo box selection if the baseline is available
        if (fittingState.getOptions().contains(BatchProcessState.Option.AUTO_BASELINE))
        {
            // Only with AUTO_BASELINE set does the state drive the controls: the method goes into
            // the combo box and its parameters are merged into the popup map, which, once
            // bindListeners has run, can notify pointsListener and write rebuilt settings back.
            final Settings baselineSettings = fittingState.getBaselineSettings();
            this.splineComboBox.setValue(baselineSettings.getMethod());
            AppLog.debug("in update, setting getBCType to  " + baselineSettings.getMethod().getLabel());
            this.baselinePopup.getSettingsMap().putAll(baselineSettings.getParameters());
        }

        // Can not fail anything.
        this.setComplete(true);
    }

    /**
     * Loads the last baseline settings and stores them in the state.
     *
     * @return The last baseline settings.
     */
    private Settings loadLastBaseline() {
        // The state is updated here as well as by the caller of buildSettings, so both end up
        // holding the same settings object.
        final Settings lastSettings = BaselineHistory.getLast();
        ((BatchProcessState) this.getModel().getState()).setBaselineSettings(lastSettings);
        return lastSettings;
    }

    /**
     * Imports a baseline from a data file.
     */
    private class BaselineImportTask extends StepTask {

        /**
         * The path to baseline file.
         */
        private final Path importPath;

        /**
         * The original spline settings.
         */
        private final Settings originalSettings;

        /**
         * The spline settings of the imported baseline.
         */
        private Settings importedSettings;

        /**
         * Constructor.
         *
         * @param path
         *            Path to the baseline file.
         */
        private BaselineImportTask(final Path path) {
            super(BcSettingsStep.this, DelayedDialog.Type.NONE, false, false);
            this.importPath = path;
            // Captured when the task is created, not when process runs, and written back whenever
            // the import ends without imported settings.
            this.originalSettings = ((BatchProcessState) BcSettingsStep.this.getModel().getState()).getBaselineSettings();
            this.importedSettings = null;
        }

        @Override
        protected void process() {
            // Starts as EMPTY so the close calls in the catch and finally blocks have a dialog to
            // close even when the file check fails before a loading dialog exists.
            DelayedDialog activeDialog = DelayedDialog.EMPTY;

            try {
                final DialogOwner owner = BcSettingsStep.this.getModel().getDialogOwner();
                Path path = this.importPath;

                // Without a preset path the user picks a file, filtered to CNX files; a cancelled
                // chooser leaves path null.
                if (this.importPath == null) {
                    final FileChooserDialog dialog = new FileChooserDialog(BcSettingsStep.this.wizard.getStage());
                    dialog.setTitle(Messages.baselineImportChooserTitle$);
                    dialog.getExtensionFilters().add(FileChooserDialog.CNX_FILTER);
                    dialog.setSelectedFilter(FileChooserDialog.CNX_FILTER);
                    path = dialog.showOpenDialog(owner);
                }
                if (path != null) {
                    // The file is checked before it is opened; any status other than SUCCESS is
                    // reported and the original settings are restored.
                    final LoadStatus status = DataFiles.check(path);

                    // The file must be valid, and must have baseline data.
                    if (status == LoadStatus.SUCCESS) {
                        // The loading dialog is created only after the file has been checked.
                        activeDialog = DelayedDialog.create(Messages.baselineLoadingDelayDialogTitle$, owner);

                        final RecordReader reader =
                                new RecordReader(DataFiles.open(path));

                        // Both streams read the same record list: the count only decides the
                        // warning, and the first baseline record is the one used. For example,
                        // three baseline records give numBaselines 3; the first is imported and a
                        // warning is shown.
                        final int numBaselines = reader.getRecords().stream()
                                .filter(v ->  v instanceof BaselineRecord)
                                .toArray().length;
                        final DataRecord baseLineRecord =
                                reader.getRecords().stream()
                                        .filter(v ->  v instanceof BaselineRecord)
                                        .findFirst()
                                        .orElse(null);

                        // The loading dialog is closed before any message dialog opens.
                        activeDialog.close();

                        if (baseLineRecord != null)
                        {
                            final BaselineRecord baseline =  (BaselineRecord) baseLineRecord;
                            final SplineMethod type = baseline.getSettings().getMethod();
                            final Map<String, Object> settings = baseline.getSettings().getParameters();
                            // Only the method and parameters are copied; finish writes these into
                            // the state.
                            this.importedSettings = new Settings(type, settings);

                            if (numBaselines > 1) {
                                MessageDialogs.showWarning(BcSettingsStep.this.wizard.getDialogParent(), Messages.severalBaselinesFound$, Messages.severalBaselinesTitle$, true);
                            }
                        } else // no data found
                        {
                            MessageDialogs.showError(BcSettingsStep.this.wizard.getDialogParent(), Messages.noBaselineFound$, Messages.noBaseLineTitle$, true);
                            ((BatchProcessState) BcSettingsStep.this.getModel().getState()).setBaselineSettings(this.originalSettings);
                        }
                    }
                    else // loading failed.
                    {
                        LoadStatus.report(status, BcSettingsStep.this.wizard.getDialogParent());
                        ((BatchProcessState) BcSettingsStep.this.getModel().getState()).setBaselineSettings(this.originalSettings);
                    }
                }
                // Selection cancelled.
                else {
                    // A cancelled chooser marks the task cancelled and puts back the original
                    // settings, replacing the FROM_FILE settings stored by the combo box handler.
                    this.markCancelled(true);
                    ((BatchProcessState) BcSettingsStep.this.getModel().getState()).setBaselineSettings(this.originalSettings);
                }
            } catch (final Throwable ex) {
                // On an exception the error is logged and reported, and the original settings are
                // restored; finish applies importedSettings only if it was set before the failure.
                AppLog.error(ex);
                activeDialog.close();
                LoadStatus.report(LoadStatus.INVALID, BcSettingsStep.this.wizard.getDialogParent());
                ((BatchProcessState) BcSettingsStep.this.getModel().getState()).setBaselineSettings(this.originalSettings);
            } finally {
                // Runs on every path; when no loading dialog was created it closes EMPTY.
                activeDialog.close();
            }
        }

        @Override
        protected void finish() {
            final BatchProcessState state = (BatchProcessState) BcSettingsStep.this.getModel().getState();
            // Left null on cancel, on a failed check, when no baseline record is found and when an
            // exception comes before its assignment, so the state then keeps what process
            // restored.
            if (this.importedSettings != null) {
                state.setBaselineSettings(this.importedSettings);
            }
        }

        @Override
        protected String getDialogTitle() {
            return Messages.baselineLoadingDelayDialogTitle$;
        }

    }

}
