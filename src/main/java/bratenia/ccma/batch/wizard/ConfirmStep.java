/*
 * Shows the backup warning, parsed from markup, above a check box; ticking the box makes the page
 * complete and unticking makes it incomplete again.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.ui.controls.MarkupTextFlow;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.markup.Markup;
import bratenia.ccma.profiler.actions.Messages;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

/**
 * The chosen files will be changed: the user confirms before the summary page.
 */
public class ConfirmStep extends WizardStep
{
    public ConfirmStep(Wizard wizard)
    {
        super("confirmStep", wizard, "Confirm");
        MarkupTextFlow warning = new MarkupTextFlow();
        warning.getChildren().setAll(Markup.parse(Messages.batchEditBackupWarning$));
        CheckBox confirm = new CheckBox("Change the chosen files");
        confirm.setOnAction(e -> setComplete(confirm.isSelected()));
        getChildren().add(new VBox(12, warning, confirm));
        // Starts incomplete, so the wizard cannot move past this page until the box is ticked.
        setComplete(false);
    }
}
