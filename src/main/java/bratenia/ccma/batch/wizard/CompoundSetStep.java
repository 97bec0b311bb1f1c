/*
 * Builds a wizard page whose radio buttons, compound list and skip check box are copied into the
 * shared BatchEditModel after each change. The list is filled once, at construction, with the
 * compound ids of every installed library whose id is in libraryIds; each library's ids are
 * sorted, while libraries keep the order getLibraries returns. Each control's listener calls
 * refresh, which rewrites all four model fields and decides whether the page is complete.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.profiler.Project;

import java.util.List;
import java.util.SortedSet;

import javafx.beans.InvalidationListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Chooses the compounds: all the profiled ones, or compounds chosen from the installed libraries;
 * compounds a spectrum already profiles are skipped or overwritten.
 */
public class CompoundSetStep extends WizardStep
{
    private final RadioButton all = new RadioButton("All the profiled compounds");
    private final ListView<CompoundId> compounds = new ListView<>();
    private final CheckBox skip = new CheckBox("Skip the compounds a spectrum already profiles (else overwrite them)");

    public CompoundSetStep(Project project, Wizard wizard, SortedSet<Integer> libraryIds)
    {
        super("compoundSetStep", wizard, "Compounds");
        RadioButton chosen = new RadioButton("These compounds of the libraries:");
        ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(all, chosen);
        all.setSelected(true);
        // Libraries whose id is not in libraryIds add nothing to the list.
        for (CompoundLibrary library : CompoundLibraries.getInstance().getLibraries())
        {
            if (libraryIds.contains(library.getId()))
            {
                library.getDefinitions().stream().map(CompoundParams::getCompoundId).sorted().forEach(compounds.getItems()::add);
            }
        }
        compounds.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // While "all" is selected the list is greyed out, but its selection is kept, so choosing
        // the other radio brings it back.
        compounds.disableProperty().bind(all.selectedProperty());
        group.selectedToggleProperty().addListener(o -> refresh());
        // The cast selects the InvalidationListener overload of addListener, which fires on any
        // change to the selected items.
        compounds.getSelectionModel().getSelectedItems().addListener((InvalidationListener) o -> refresh());
        skip.setOnAction(e -> refresh());
        getChildren().add(new VBox(8, all, chosen, compounds, skip));
        // Run once so the model holds the starting choice (all compounds, skip off, overwrite on)
        // before the user changes anything.
        refresh();
    }

    private void refresh()
    {
        BatchEditModel model = (BatchEditModel) getWizard().getModel();
        model.setAllCompounds(all.isSelected());
        // With "all" selected an empty list goes to the model, so a selection left in the
        // greyed-out list has no effect.
        model.setCompounds(all.isSelected() ? List.of() : compounds.getSelectionModel().getSelectedItems());
        // The skip and overwrite flags are always set as opposites from the one check box.
        model.setSkipProfiledCompounds(skip.isSelected());
        model.setOverwriteExisting(!skip.isSelected());
        statusLine.setText(isCompleteChoice() ? "" : "Choose at least one compound.");
        setComplete(isCompleteChoice());
    }

    /**
     * For example, the second radio with nothing selected gives false, and refresh then shows the
     * "Choose at least one compound." status.
     */
    private boolean isCompleteChoice()
    {
        return all.isSelected() || !compounds.getSelectionModel().getSelectedItems().isEmpty();
    }
}
