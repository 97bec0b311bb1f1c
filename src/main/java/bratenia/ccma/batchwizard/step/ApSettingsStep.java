package bratenia.ccma.batchwizard.step;

import bratenia.ccma.processor.Messages;
import bratenia.ccma.core.data.event.StateListener;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.core.ui.scaling.DimensionScaler;

import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Step to configure the phase correction mode for the wizard.
 *
 */
@SuppressWarnings("serial")
final class ApSettingsStep extends AbstractSettingsStep {

    /**
     * "Use both zero and first phase corrections" radio button.
     */
    private final RadioButton dualChoiceButton = new RadioButton(Messages.batchProcessWizApDualChoice$);

    /**
     * "Use only zero phase corrections" radio button.
     */
    private final RadioButton zeroOnlyButton = new RadioButton(Messages.batchProcessWizApZeroOnlyChoice$);

    /**
     * Settings listener.
     */
    private StateListener zeroPhaseOnlyListener;

    /**
     * Constructor.
     *
     * @param parent
     *            Parent step.
     */
    ApSettingsStep(final BatchWizardModel parent)
    {
        // The base constructor already subscribes to PROCESSING_STEPS. The registerListener below
        // is a separate private method, not an override, so it adds a second listener for
        // ZERO_PHASE_ONLY_.
        super("apSettingsStep", parent, Messages.batchProcessWizApSummary$);

        // Add the two radio buttons to a single group (both mutually exclusive).
        final ToggleGroup modeGroup = new ToggleGroup();
        modeGroup.getToggles().addAll(this.dualChoiceButton, this.zeroOnlyButton);

        // Default batchProcessWizard to the non-phase0-only setting
        ((BatchProcessState) getModel().getState()).setZeroPhaseOnly(false);

        // The state is reset to false before the layout is built, so the applySettings call inside
        // buildLayout selects the dual-choice button.
        this.buildLayout();
        // Listeners are bound after the default is written, so setting the default does not go
        // through this step's own listener.
        this.registerListener();
    }

    @Override
    protected void dispose() {
        // The base listener is removed first, then this step's state listener and both button
        // handlers.
        super.dispose();
        this.unbindListeners();
    }

    /**
     * Build the step UI.
     */
    private void buildLayout()
    {
        final Label description = new Label(Messages.batchProcessWizApDescription$);
        final VBox layout = new VBox(DimensionScaler.scale(2.0), description, this.dualChoiceButton, this.zeroOnlyButton);
        // USE_PREF_SIZE keeps the box at its preferred size instead of stretching to fill the step.
        layout.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        this.getChildren().add(layout);
        this.dualChoiceButton.setSelected(true);
        this.applySettings();
    }

    /**
     * Register change listeners for this step.
     */
    private void registerListener()
    {
        // Bind change listener
        final BatchProcessState batchProcessWizState = (BatchProcessState)this.getModel().getState();
        this.zeroPhaseOnlyListener = __ -> {
            applySettings();
        };
        batchProcessWizState.addListener(this.zeroPhaseOnlyListener, BatchProcessState.Change.ZERO_PHASE_ONLY_);

        // Bind action listeners.
        final ActionHandler modeSelectionListener = __ -> {
            // Only the zero-only button is read. The toggle group makes the buttons exclusive, so
            // selecting dual choice stores false.
            batchProcessWizState.setZeroPhaseOnly(this.zeroOnlyButton.isSelected());
        };
        this.dualChoiceButton.setOnAction(modeSelectionListener);
        this.zeroOnlyButton.setOnAction(modeSelectionListener);
    }

    /**
     * Unbind the listeners of this step.
     */
    private void unbindListeners()
    {
        ((BatchProcessState) this.getModel().getState()).removeListener(this.zeroPhaseOnlyListener);
        this.dualChoiceButton.setOnAction(null);
        this.zeroOnlyButton.setOnAction(null);
    }

    /**
     * Reports the step status as valid.
     */
    private void markComplete()
    {
        this.setComplete(true);
    }

    @Override
    protected void applySettings()
    {
        super.applySettings();
        final BatchProcessState batchProcessWizState = (BatchProcessState)this.getModel().getState();

        // Both buttons are set from the state so the selection follows changes made outside this
        // step.
        this.dualChoiceButton.setSelected(!batchProcessWizState.isZeroPhaseOnly());
        this.zeroOnlyButton.setSelected(batchProcessWizState.isZeroPhaseOnly());
        // This runs after super.applySettings, so the step is always complete whatever the
        // wizard's isComplete returns.
        this.markComplete();
    }

}
