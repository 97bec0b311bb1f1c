/*
 * A wizard page that lists the compound names from the shared BatchEditModel, one per line, or a
 * single sentence when all compounds are chosen. It registers a listener on the model so the text
 * follows later changes, and it removes that listener in dispose.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;

import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;

/**
 * Shows the chosen compounds for review.
 */
public class ReviewStep extends WizardStep
{
    private final Label text = new Label();
    /**
     * The listener is kept in a field so dispose can remove the same instance.
     */
    private final ModelListener listener = key -> refresh();

    public ReviewStep(Wizard wizard)
    {
        super("reviewStep", wizard, "Review the compounds");
        text.setWrapText(true);
        getChildren().add(new ScrollPane(text));
        ((BatchEditModel) wizard.getModel()).addListener(listener);
        // This fills the text at once, because the listener is called only on later model changes.
        refresh();
    }

    private void refresh()
    {
        BatchEditModel model = (BatchEditModel) getWizard().getModel();
        // When all compounds are chosen, the single sentence replaces the list of names.
        text.setText(model.isAllCompounds() ? "All the profiled compounds of each file."
                : model.getCompounds().stream().map(CompoundId::getName).collect(Collectors.joining("\n")));
    }

    /**
     * Without this removal the model would keep calling refresh on a page that has been thrown
     * away.
     */
    @Override
    protected void dispose()
    {
        ((BatchEditModel) getWizard().getModel()).removeListener(listener);
    }
}
