/*
 * Builds the batch profile import wizard. Its SourceStep page lets the user choose a .cnx file,
 * type one in or browse for one. Each change to the field or the check boxes re-reads the file and
 * writes the profile path, its compounds and both flags into the shared BatchEditModel. The page
 * is complete only while the field names a valid file whose profile has at least one entry.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.computation.status.Status;
import bratenia.ccma.core.gui.chooser.FileChooserBuilder;
import bratenia.ccma.core.gui.fields.FileChooserField.Mode;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.profiler.Project;
import bratenia.ccma.profiler.actions.Messages;
import bratenia.utils.jobs.JobQueue;

import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Batch profile import (IMPORT_PROFILE): the .cnx whose profile is imported, whether profiled
 * compounds are overwritten and whether locks are overridden.
 */
public class ProfileImportWizard extends Wizard
{
    public ProfileImportWizard(Project project)
    {
        super(new BatchEditModel(), Messages.batchProfileImportFinishedDialogTitle$, true, project.getOwner());
        Wizard wizard = this;
        ((BatchEditModel) getModel()).setActionType(BatchEditModel.ActionType.IMPORT_PROFILE);
        // the summary prints the source before one is chosen
        ((BatchEditModel) getModel()).setProfile(Path.of(""));
        // The pages are added by a job handed to JobQueue, after the model has its action type and
        // starting profile.
        JobQueue.enqueue(() ->
        {
            addStep(new DescriptionStep(project, wizard, "Import the profile of a spectrum into the chosen spectra."));
            addStep(new SourceStep(wizard));
            addStep(new ConfirmStep(wizard));
            addStep(new BatchEditSummaryStep(wizard));
        });
    }

    /** The model after Finish, null after Cancel. */
    public BatchEditModel getImportModel()
    {
        return (BatchEditModel) getWizardModel();
    }

    /**
     * The page that picks the profile source. It validates the file on every edit and writes its
     * choices into the wizard's BatchEditModel.
     */
    private static final class SourceStep extends WizardStep
    {
        private final TextField source = new TextField();
        private final CheckBox overwrite = new CheckBox("Overwrite the compounds a spectrum already profiles");
        private final CheckBox overrideLocks = new CheckBox("Override their locks");

        SourceStep(Wizard wizard)
        {
            super("importSourceStep", wizard, "The profile to import");
            Button browse = new Button("Browse...");
            browse.setOnAction(e ->
            {
                // If the chooser returns null, the field keeps its current text.
                Path file = new FileChooserBuilder(getScene().getWindow(), FileChooserBuilder.SPECTRUM_FILTER).choose(null, Mode.FILE_OPEN);
                if (file != null)
                {
                    source.setText(file.toString());
                }
            });
            HBox.setHgrow(source, Priority.ALWAYS);
            // Override locks can be changed only while overwrite is checked. Disabling the box
            // does not clear its selection.
            overrideLocks.disableProperty().bind(overwrite.selectedProperty().not());
            // Each change to the text, including each keystroke, validates and may read the file
            // again.
            source.textProperty().addListener(o -> refresh());
            overwrite.setOnAction(e -> refresh());
            overrideLocks.setOnAction(e -> refresh());
            getChildren().add(new VBox(8, new HBox(8, source, browse), overwrite, overrideLocks));
            // The first refresh sets the status line and marks the page incomplete before the user
            // does anything.
            refresh();
        }

        private void refresh()
        {
            BatchEditModel model = (BatchEditModel) getWizard().getModel();
            Path path = Path.of(source.getText().trim());
            // The file is read only when validation returns SUCCESS; otherwise the document stays
            // null.
            CnxDocument document = CnxFiles.validate(path) == Status.SUCCESS ? CnxFiles.read(path) : null;
            boolean ok = document != null && document.getProfile().size() > 0;
            // When the file is not usable, the model keeps the last valid path and compound list.
            // Only the completion flag turns false.
            if (ok)
            {
                model.setProfile(path);
                model.setCompounds(document.getProfile().getCompounds());
            }
            model.setOverwriteExisting(overwrite.isSelected());
            // This is false whenever overwrite is unchecked, even if the disabled override box is
            // still selected.
            model.setOverrideLocks(overwrite.isSelected() && overrideLocks.isSelected());
            // When the file is valid, the status reports the number of profiled compounds just
            // taken from it.
            statusLine.setText(ok ? model.getCompounds().size() + " profiled compounds" : "Choose a profiled .cnx file.");
            setComplete(ok);
        }
    }
}
