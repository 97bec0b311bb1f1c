package bratenia.ccma.batchwizard.step;

import bratenia.ccma.core.data.event.StateListener;
import bratenia.ccma.core.ui.dialog.wizard.Step;
import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;

/**
 * Abstract step that performs some common setting actions needed by all settings steps: <br>
 * - Subscribes to the processing steps changed event <br>
 * - Takes care of updating its status as complete as part of the change event <br>
 * - Unsubscribes from the change event when closed
 *
 */
@SuppressWarnings("serial")
abstract class AbstractSettingsStep extends Step {

    /**
     * Settings listener.
     */
    private StateListener settingsListener;

    /**
     * Constructor.
     *
     * @param sReference
     *            Reference name of this step.
     * @param parent
     *            Parent step.
     * @param summary
     *            Step's summary.
     */
    protected AbstractSettingsStep(final String sReference, final WizardModel parent, final String summary) {
        super(sReference, parent, summary);
        // The listener is registered in the constructor, so the step follows processing-step
        // changes from creation until dispose removes it.
        this.registerListener();
    }

    @Override
    protected void dispose() {
        this.unregisterListener();
    }

    /**
     * Subscribes to the processing steps changed event.
     */
    private void registerListener() {
        // Bind change listener
        final BatchProcessState batchProcessWizState = (BatchProcessState)this.getModel().getState();
        // The lambda is kept in a field because removeListener needs this same instance to
        // unsubscribe.
        this.settingsListener = __ -> {
            applySettings();
        };
        batchProcessWizState.addListener(this.settingsListener, BatchProcessState.Change.PROCESSING_STEPS);

    }

    /**
     * Unsubscribes from the processing steps changed event.
     */
    private void unregisterListener()
    {
        final BatchProcessState relatedState = (BatchProcessState) this.getModel().getState();
        relatedState.removeListener(this.settingsListener);
    }

    /**
     * Updates this step's completion status from the wizard.
     */
    protected void applySettings()
    {
        // Completion is looked up by this step's key in the wizard model. Subclasses call this
        // first and may then override the result.
        this.setComplete(((BatchWizardModel) getModel()).isComplete(getKey()));
    }
}
