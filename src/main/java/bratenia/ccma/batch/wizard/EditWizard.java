/*
 * Sets up a batch edit wizard whose pages are queued on JobQueue: file choice, the edit itself,
 * compounds, review, confirmation and summary. The model starts as STAR, which matches the first
 * radio on the edit page. EditStep has one radio per edit type, tagged with its ActionType, plus a
 * colour picker, a factor field and one check box per clear option. Every change runs refresh,
 * which rewrites the model's colour, clear options, scale and action type and decides whether the
 * page can be left.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.batch.wizard.BatchEditModel.ActionType;
import bratenia.ccma.batch.wizard.BatchEditModel.ClearOption;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.profiler.Project;
import bratenia.ccma.profiler.actions.Messages;
import bratenia.utils.jobs.JobQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Batch profile edits: stars, pins, colours, locks, concentration scaling, clearing.
 */
public class EditWizard extends Wizard
{
    public EditWizard(Project project, SortedSet<Integer> libraryIds)
    {
        super(new BatchEditModel(), Messages.batchEditFinishedDialogTitle$, true, project.getOwner());
        Wizard wizard = this;
        ((BatchEditModel) getModel()).setActionType(ActionType.STAR);
        JobQueue.enqueue(() ->
        {
            addStep(new DescriptionStep(project, wizard, "Edit the profiles of the chosen spectra."));
            addStep(new EditStep(wizard));
            addStep(new CompoundSetStep(project, wizard, libraryIds));
            addStep(new ReviewStep(wizard));
            addStep(new ConfirmStep(wizard));
            addStep(new BatchEditSummaryStep(wizard));
        });
    }

    /** The model after Finish, null after Cancel. */
    public WizardModel getEditModel()
    {
        return getWizardModel();
    }

    /** Which edit, with its colour, factor or what to clear. */
    private static final class EditStep extends WizardStep
    {
        /**
         * Holds the seven edit radios; the order they are added makes toggle 0 the STAR radio.
         */
        private final ToggleGroup group = new ToggleGroup();
        private final ColorPicker color = new ColorPicker(Color.RED);
        private final TextField factor = new TextField("1.0");
        /**
         * Filled in the order of clearLabels; refresh maps box i to ClearOption.values()[i], so
         * this order must match the enum's declaration order.
         */
        private final List<CheckBox> clear = new ArrayList<>();

        EditStep(Wizard wizard)
        {
            super("editStep", wizard, "The edit");
            String[] clearLabels = {Messages.batchEditWiz5ClearFitsTxt$, Messages.batchEditWiz5ClearStarsTxt$, Messages.batchEditWiz5ClearConcLocksTxt$,
                Messages.batchEditWiz5ClearTransfLocksTxt$, Messages.batchEditWiz5ClearPinsTxt$, Messages.batchEditWiz5ClearColorsTxt$};
            VBox box = new VBox(6,
                    radio(ActionType.STAR, "Star the compounds"),
                    radio(ActionType.PIN, "Pin the compounds"),
                    radio(ActionType.COLOR, "Colour the compounds"), indent(color),
                    radio(ActionType.CONC_LOCKS, "Lock the concentrations"),
                    radio(ActionType.TRANSF_LOCKS, "Lock the cluster positions"),
                    radio(ActionType.SCALE_CONC, "Scale the concentrations by the factor"), indent(factor),
                    radio(ActionType.CLEAR, "Clear"));
            for (String label : clearLabels)
            {
                CheckBox option = new CheckBox(label);
                option.setOnAction(e -> refresh());
                clear.add(option);
                box.getChildren().add(indent(option));
            }
            // Selected before the listener below is added, so this selection does not trigger
            // refresh; the explicit call at the end of the constructor does that.
            group.getToggles().get(0).setSelected(true);
            group.selectedToggleProperty().addListener(o -> refresh());
            color.valueProperty().addListener((InvalidationListener) o -> refresh());
            factor.textProperty().addListener(o -> refresh());
            getChildren().add(box);
            refresh();
        }

        /**
         * Adds the radio to the group and tags it with its action type, which refresh reads back
         * through getUserData.
         */
        private RadioButton radio(ActionType type, String label)
        {
            RadioButton radio = new RadioButton(label);
            radio.setUserData(type);
            radio.setToggleGroup(group);
            return radio;
        }

        /**
         * The 24-pixel left margin puts the control under its radio; the same node is returned so
         * the call can be used inline.
         */
        private static Node indent(Node node)
        {
            VBox.setMargin(node, new Insets(0, 0, 0, 24));
            return node;
        }

        private void refresh()
        {
            BatchEditModel model = (BatchEditModel) getWizard().getModel();
            ActionType type = (ActionType) group.getSelectedToggle().getUserData();
            List<ClearOption> options = new ArrayList<>();
            // For example, ticking the second and fifth boxes gives ClearOption.values()[1] and
            // [4].
            for (int i = 0; i < clear.size(); i++)
            {
                if (clear.get(i).isSelected())
                {
                    options.add(ClearOption.values()[i]);
                }
            }
            double scale;
            try
            {
                // Blank or malformed text becomes NaN, which fails the positive-and-finite test
                // below.
                scale = Double.parseDouble(factor.getText().trim());
            }
            catch (NumberFormatException e)
            {
                scale = Double.NaN;
            }
            model.setColor(color.getValue());
            model.setClearOptions(options);
            // Only a positive, finite factor reaches the model; "2.5" stores 2.5, while "0", "-1"
            // or "abc" leave the model's scale unchanged.
            if (scale > 0 && Double.isFinite(scale))
            {
                model.setConcentrationScale(scale);
            }
            // the summary is built from the type, so it is set last
            model.setActionType(type);
            // Scaling needs a valid factor and clearing needs at least one option; the other edit
            // types are always complete. For example, SCALE_CONC with "0" shows "Enter a positive
            // factor.".
            String error = type == ActionType.SCALE_CONC && !(scale > 0 && Double.isFinite(scale)) ? "Enter a positive factor."
                    : type == ActionType.CLEAR && options.isEmpty() ? "Choose what to clear." : "";
            statusLine.setText(error);
            setComplete(error.isEmpty());
        }
    }
}
