/*
 * Keeps a list of spectrum file paths, filled from a multi-file chooser or from the .cnx entries
 * of a chosen folder, and copies that list into the model's files on every change. Both choosers
 * start in the parent folder of the profiler's open path, or in no particular folder when no path
 * is open. Paths already listed are not added again, and the page is complete only while at least
 * one file is listed.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.gui.chooser.FileChooserBuilder;
import bratenia.ccma.core.gui.fields.FileChooserField.Mode;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.io.FileType;
import bratenia.ccma.profiler.Project;
import bratenia.ccma.profiler.actions.Messages;
import bratenia.ccma.profiler.state.ProfilerState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The first page: the action's description (its heading) and the choice of the .cnx files, one by
 * one or a folder of them; the listed files are the model's files.
 */
public class DescriptionStep extends WizardStep
{
    private final ListView<Path> fileList = new ListView<>();
    /**
     * Null when the profiler state has no open path, so the choosers get no start folder.
     */
    private final Path folder;

    public DescriptionStep(Project project, Wizard wizard, String description)
    {
        this(project.getProfilerState(), wizard, description);
    }

    public DescriptionStep(ProfilerState state, Wizard wizard, String description)
    {
        super("descriptionStep", wizard, description);
        Path open = state.getPath();
        folder = open == null ? null : open.toAbsolutePath().getParent();
        Button addFiles = new Button("Add Files...");
        Button addFolder = new Button("Add Folder...");
        Button remove = new Button("Remove");
        addFiles.setOnAction(e ->
        {
            add(new FileChooserBuilder(getScene().getWindow(), FileChooserBuilder.SPECTRUM_FILTER).choose(null, folder, Mode.FILE_OPEN_MANY));
        });
        addFolder.setOnAction(e ->
        {
            Path dir = new FileChooserBuilder(getScene().getWindow()).choose(folder, Mode.DIRECTORY);
            if (dir != null)
            {
                try (Stream<Path> files = Files.list(dir))
                {
                    // Files.list returns only the folder's direct entries, not its subfolders;
                    // these are filtered to .cnx, sorted by path, and the directory stream is
                    // closed by try-with-resources.
                    add(files.filter(FileType.CNX::matches).sorted().collect(Collectors.toList()));
                }
                catch (IOException x)
                {
                    // A read error is shown in a dialog and nothing is added to the list.
                    Dialogs.showError(getScene().getWindow(), x.toString(), "Cannot read the folder", false);
                }
            }
        });
        // The selection is copied first because removing items changes the live selected-items
        // list that removeAll would otherwise be walking.
        remove.setOnAction(e -> fileList.getItems().removeAll(List.copyOf(fileList.getSelectionModel().getSelectedItems())));
        // Every add or remove triggers refresh, so the model and the status line follow the list.
        fileList.getItems().addListener((ListChangeListener<Path>) c -> refresh());
        getChildren().add(new VBox(8, new HBox(8, addFiles, addFolder, remove), fileList));
        refresh();
    }

    private void add(Collection<Path> paths)
    {
        // Paths already in the list are left out, so adding the same folder twice lists its files
        // only once.
        fileList.getItems().addAll(paths.stream().filter(p -> !fileList.getItems().contains(p)).collect(Collectors.toList()));
    }

    private void refresh()
    {
        int count = fileList.getItems().size();
        ((BatchEditModel) getWizard().getModel()).setFiles(fileList.getItems());
        // For example, a count of 3 picks the plural form of the message and prints 3 into it.
        statusLine.setText(count == 0 ? "Choose the .cnx files." : Messages.printf(Messages.pluralize(Messages.batchAutoFitWiz1SomeCNXChosenMsg$, count > 1), count));
        setComplete(count > 0);
    }
}
