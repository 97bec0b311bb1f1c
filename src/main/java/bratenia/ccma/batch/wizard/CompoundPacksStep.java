/*
 * Builds the wizard step where the user chooses a source compound pack, a target compound pack and
 * an output directory, with each chooser writing its path into the shared BatchEditModel.
 * refreshState runs at construction, on changes to the listed model keys and on wizard changes. It
 * copies model paths into the choosers' recent lists, disables the choosers while the step is
 * busy, and decides completeness from both packs and the target file. The status message stays
 * empty until every chooser has fired at least once.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.data.event.StateListener;
import bratenia.ccma.core.gui.chooser.FileChooserBuilder;
import bratenia.ccma.core.gui.dialog.wizard.DecoratedWizardStep;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.gui.dialog.wizard.WizardAdapter;
import bratenia.ccma.core.gui.dialog.wizard.WizardListener;
import bratenia.ccma.core.gui.fields.FileChooserField;
import bratenia.ccma.core.gui.fields.status.StatusType;
import bratenia.ccma.core.ui.scaling.DimensionScaler;
import bratenia.ccma.profiler.actions.Messages;
import bratenia.ccma.profiler.Project;
import bratenia.ccma.batch.wizard.BatchEditModel.ModelKey;
import bratenia.utils.log.AppLog;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class CompoundPacksStep extends DecoratedWizardStep
{
   /** File chooser for a source pack **/
	private final FileChooserField sourcePackChooser;

   /** File chooser for the target pack **/
	private final FileChooserField targetPackChooser;

   /** File chooser for the output directory **/
	private final FileChooserField outputDirChooser;

   /**
    * Each flag stays true until its chooser fires. While any flag is true, refreshState shows no
    * status message, so no error appears before the user has chosen anything.
    */
   private boolean sourcePackPending_ = true;
   private boolean targetPackPending_ = true;
   private boolean outputDirPending_ = true;

   private StateListener stateListener;
   private WizardListener stepListener;
   private Project project;

	public CompoundPacksStep(Project project, Wizard wizard,
         String initialMsg)
	{
      super("chooseCompoundPacksFilesStep", wizard, initialMsg);
      Preconditions.checkNotNull(project);
      this.project = project;
		
      String title = "Source compound pack";
      // All three fields share this one builder, so they use the same title and compound-pack
      // filter.
      FileChooserBuilder sharedChooser = new FileChooserBuilder(project.getChooserOwner());
      sharedChooser.setTitle(title);
      sharedChooser.getExtensionFilters().add(FileChooserBuilder.COMPOUND_PACK_FILTER);
		sourcePackChooser = new FileChooserField(title, sharedChooser, FileChooserField.Mode.FILE_OPEN);

		targetPackChooser = new FileChooserField("Target compound pack:",
            sharedChooser, FileChooserField.Mode.FILE_OPEN);

		outputDirChooser = new FileChooserField("Target directory for updated cnx files:",
            sharedChooser, FileChooserField.Mode.DIRECTORY);
		
		buildLayout();
		bindListeners();

		refreshState();
	}

   @Override
   protected void dispose()
   {
      unbindListeners();
   }

   /**************************************************************************
    * Layout related methods
    *************************************************************************/
	private void buildLayout()
	{
		VBox outer = new VBox(DimensionScaler.scale(3), sourcePackChooser,
            targetPackChooser, outputDirChooser);
		outer.setMaxWidth(Region.USE_PREF_SIZE);
		outer.setAlignment(Pos.CENTER_LEFT);
		this.getChildren().add(outer);
	}

   /**************************************************************************
    * Observer and Listener related methods
    *************************************************************************/
	private void bindListeners()
	{
      BatchEditModel model = (BatchEditModel)getWizard().getModel();

      // Each handler clears its pending flag before storing the chosen path in the model.
      sourcePackChooser.setOnFileChosen((event) ->
      {
         sourcePackPending_ = false;
         Path loc = sourcePackChooser.getPath();
         model.setSourcePack(loc.resolve(loc));
      });

      targetPackChooser.setOnFileChosen((event) ->
      {
         targetPackPending_ = false;
         Path loc = targetPackChooser.getPath();
         model.setTargetPack(loc.resolve(loc));
      });

      outputDirChooser.setOnFileChosen((event) ->
      {
         outputDirPending_ = false;
         Path loc = outputDirChooser.getPath();
         model.setOutputDirectory(loc.resolve(loc));
      });

      stateListener = (state) -> { refreshState(); };
      // The step refreshes when any of these model keys changes, including the target file, which
      // decides completeness.
      model.addStateListener(stateListener, ModelKey.CHOSEN_FILES, ModelKey.CNX_FILES, ModelKey.IMPORT_PROFILE,
            ModelKey.OUTPUT_NEXT_TO_SRC, ModelKey.TARGET_FILE, ModelKey.SOURCE_CMP_PACK, ModelKey.TARGET_CMP_PACK);

      stepListener = new WizardAdapter() 
      {
         @Override
         public void wizardChanged()
         {
            refreshState();
         }
      };
      this.addWizardListener(stepListener);
	}

   private void unbindListeners()
   {
      // Removes the stored listeners and clears the handlers of the two pack choosers.
      sourcePackChooser.setOnFileChosen(null);
      targetPackChooser.setOnFileChosen(null);
      ((BatchEditModel)getWizard().getModel()).removeStateListener(stateListener);
      removeWizardListener(stepListener);
   }
	
	private void refreshState()
   {
      BatchEditModel model = (BatchEditModel)getWizard().getModel();
      
      // If the chooser's recent list lacks the pack's parent directory, the list is replaced with
      // a single entry holding the pack path.
      if (model.getSourcePack() != null)
      {
         if (!sourcePackChooser.getRecentPaths().contains(model.getSourcePack().getParent()))
         {
            sourcePackChooser.getRecentPaths().clear();

            if (model.getSourcePack() != null)
            {
               sourcePackChooser.getRecentPaths().add(model.getSourcePack());
            }
         }  
      }
      if (model.getTargetPack() != null)
      {
         if (!targetPackChooser.getRecentPaths().contains(model.getTargetPack().getParent()))
         {
            targetPackChooser.getRecentPaths().clear();

            if (model.getTargetPack() != null)
            {
               targetPackChooser.getRecentPaths().add(model.getTargetPack());
            }
         }  
      }
      // The target file also feeds the target pack chooser's recent list and can replace the entry
      // just set for the target pack.
      if (model.getTargetFile() != null)
      {
         if (!targetPackChooser.getRecentPaths().contains(model.getTargetFile().getParent()))
         {
            targetPackChooser.getRecentPaths().clear();

            if (model.getTargetFile() != null)
            {
               targetPackChooser.getRecentPaths().add(model.getTargetFile());
            }
         }  
      }
      
      this.sourcePackChooser.setDisable(this.isBusy());
      this.targetPackChooser.setDisable(this.isBusy());
      this.outputDirChooser.setDisable(isBusy());
      
      // Completeness needs both packs and a target file. Report write permission only affects the
      // status message, except that the step is made incomplete when every cnx file has a
      // permission issue.
      boolean packsComplete = model.getSourcePack() != null && model.getTargetPack() != null;
      Path report = model.getTargetFile();
      boolean writableReport = false;
		
		// An existing report is checked for writability itself; a missing one is checked through
		// its parent directory, where it would be created.
		if (report != null)
      {
			if (Files.exists(report))
				writableReport = Files.isWritable(report);
			else
         {
				writableReport = Files.isWritable(report.getParent());
			}
		}
		
		boolean okToFinish = packsComplete && report != null;
		setComplete(okToFinish);
		
		if (this.isBusy() || this.sourcePackPending_ || this.targetPackPending_
            || this.outputDirPending_)
      {
			this.setStatusMessage(null);
		}
		else
      {
			if (okToFinish)
         {
				// prove we can actually write to the folders
				int totalCnxFiles = model.getCnxFiles().size();
				// A cnx file counts once if either the file or its directory is not writable. For
				// example, three files with one read-only file give the singular message with an
				// error status, yet the step stays complete.
				int nWritePermissionIssues = 0;
				
				for (Path cnxFile : model.getCnxFiles())
					if (!Files.isWritable(cnxFile) || !Files.isWritable(cnxFile.getParent()))
						 ++nWritePermissionIssues;
				 
				if (nWritePermissionIssues > 0)
				{
					String msg;
					if (nWritePermissionIssues == 1)
						msg = Messages.printf(Messages.singular(Messages.batchWritePermissionIssuesText$),
                     nWritePermissionIssues);
					else
						msg = Messages.printf(Messages.plural(Messages.batchWritePermissionIssuesText$), nWritePermissionIssues);
					this.setStatus(msg, StatusType.ERR);

					if (nWritePermissionIssues == totalCnxFiles)
               {
						this.setStatus(msg, StatusType.ERR);
						setComplete(false);
					}
				}
				else if (!writableReport)
				{
					this.setStatus("The report file does not have write permission", StatusType.ERR);
					AppLog.log("targetFile= " + report);
					AppLog.log("needsTargetFile= " + true);
				}
				else
				{
					// For one file the singular text is used unfilled; otherwise the plural text
					// is filled with the file count.
					String msg = Messages.batchAutoFitWiz1SomeCNXChosenMsg$;
					if (totalCnxFiles == 1)
						msg = Messages.singular(msg);
					else
						msg = Messages.printf(Messages.plural(msg), totalCnxFiles);
					this.setStatus(msg,StatusType.OK);
				}
			}
         else
         {
            // Only the missing-packs reason can apply here, since okToFinish is false only when a
            // pack or the report is missing.
            String reason = "";
				if (!packsComplete)
            {
					reason = "Please choose a source and a target compound pack";
            }
				else if (report == null)
            {
					reason = "no output directory has been specified";
            }
				this.setStatus(reason, StatusType.ERR);
			}
		}
   }
}
