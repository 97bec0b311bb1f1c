/*
 * Builds the wizard step where the user picks the source of the autofit transform map: no map, a
 * map built from a profile spectrum's calibration, or a map read from a configuration file. Radio
 * buttons in one toggle group enable the matching file chooser. Choosing a file starts a
 * background WizardTask. That task builds a map sorted by CompoundKey.compareKey, and its
 * finished() stores the map in this step's cache for that source and pushes it into the shared
 * BatchEditModel. refreshState recomputes completeness and status after radio actions, spinner
 * edits, model config-file changes and wizard changes. The constructor attaches the listeners
 * after layout, and dispose detaches them.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.env.Environment;
import bratenia.ccma.core.data.calibration.Calibration;
import bratenia.ccma.core.data.compound.Compound;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.data.params.ProcessingParameters;
import bratenia.ccma.core.data.event.StateListener;
import bratenia.ccma.core.files.check.FileStatus;
import bratenia.ccma.core.gui.chooser.FileChooserBuilder;
import bratenia.ccma.core.gui.controls.WrappingTextFlow;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.core.gui.controls.number.NumberSpinner;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.gui.dialog.progress.options.ProgressMode;
import bratenia.ccma.core.gui.dialog.wizard.DecoratedWizardStep;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.gui.dialog.wizard.WizardAdapter;
import bratenia.ccma.core.gui.dialog.wizard.WizardListener;
import bratenia.ccma.core.gui.dialog.wizard.WizardTask;
import bratenia.ccma.core.gui.fields.FileChooserField;
import bratenia.ccma.core.gui.fields.LabeledPane;
import bratenia.ccma.core.gui.fields.status.StatusType;
import bratenia.ccma.core.ui.scaling.DimensionScaler;
import bratenia.ccma.core.io.profile.ProfileData;
import bratenia.ccma.core.io.profile.ProfileFiles;
import bratenia.ccma.core.util.NumberRange;
import bratenia.ccma.core.util.TransformMaps;
import bratenia.ccma.profiler.actions.Messages;
import bratenia.ccma.profiler.Project;
import bratenia.ccma.batch.wizard.BatchEditModel.ModelKey;
import bratenia.utils.MessageUtils;
import bratenia.utils.log.AppLog;
import bratenia.utils.threads.FxUtils;

import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.Strings;

final class AutofitConfigStep extends DecoratedWizardStep
{
   /**
    * The constructor puts these three buttons in one ToggleGroup, so only one source is selected
    * at a time, and the no-config option starts selected.
    */
   private final RadioButton noConfigRadio = new RadioButton(Messages.batchEditWiz6NoConfigFile$);
   private final RadioButton spectrumRadio = new RadioButton(Messages.batchEditWiz6FromSpectrum$);
   private final RadioButton configFileRadio = new RadioButton(Messages.batchEditWiz6ConfigFile$);

   private final Text descriptionText = new Text();

   /** File chooser for the profile spectrum **/
   private final FileChooserField spectrumChooser;

   /** File chooser for the manual configuration file */
   private final FileChooserField configFileChooser;

   /**
    * Created in buildLayout with a default of 0.005. Its value reaches the model only from
    * refreshState, when the spectrum option is active, a spectrum is chosen and the value is
    * valid.
    */
   private NumberSpinner windowSpinner;

   private Project project;

   /**
    * Map read from the manual configuration file. ClusterFileTask.finished replaces it wholesale,
    * and the config radio handler reuses it when reselected instead of rereading the file while it
    * is non-empty.
    */
   private SortedMap manualOtm_ = new TreeMap<>(new Comparator<CompoundKey>()
   {
      @Override
      public int compare(CompoundKey compound1, CompoundKey compound2)
      {
         return compound1.compareKey(compound2);
      }
   });

   /**
    * Map built from the profile spectrum's calibration. ProfiledCompoundsTask.finished replaces
    * it, and the spectrum radio handler hands it to the model.
    */
   private SortedMap cnxOtm_ = new TreeMap<>(new Comparator<CompoundKey>()
   {
      @Override
      public int compare(CompoundKey compound1, CompoundKey compound2)
      {
         return compound1.compareKey(compound2);
      }
   });

   /**
    * Set to false when a readable configured file is preloaded in the constructor or when either
    * chooser picks a file.
    */
   private boolean useDefaultConfig_ = true;

   /**
    * Listener instances are kept so that unbindListeners can remove the same objects that
    * bindListeners registered.
    */
   private StateListener stateListener;
   private WizardListener stepListener;
   private ChangeListener<? super String> textListener;
   private ChangeListener<? super Boolean> focusListener;

	public AutofitConfigStep(Project proj, Wizard wizard)
   {
      super("autofitConfigurationFileStep", wizard, Messages.batchEditWiz6Title$);
      Preconditions.checkNotNull(proj);
      project = proj;

      ToggleGroup configButtonGroup = new ToggleGroup();
      configButtonGroup.getToggles().addAll(noConfigRadio, configFileRadio, spectrumRadio);

      noConfigRadio.setSelected(true);

      // Set up config file chooser
      FileChooserBuilder configChooser = new FileChooserBuilder(project.getChooserOwner());
      configChooser.getExtensionFilters().addAll(FileChooserBuilder.CLUSTER_CONFIG_FILTER, FileChooserBuilder.AUTOFIT_CONFIG_FILTER);
      configChooser.setSelectedExtensionFilter(FileChooserBuilder.AUTOFIT_CONFIG_FILTER);

      //********** Load the chosen manual configuration file
      String configFileStr = Environment.getValue("profiler.autofit.configFile");

      if (configFileStr != "")
      {
         Path configFile = Paths.get(configFileStr);

         if (configFile.toFile().exists() && Files.isReadable(configFile))
         {
            configChooser.setInitialFile(configFile);
            useDefaultConfig_ = false;
   
            BatchEditModel model = (BatchEditModel)wizard.getModel();
            model.setConfigFile(configFile);
         }
      }

      // Each chooser's disabled state is bound to its own radio being unselected, so refreshState
      // never has to enable or disable choosers.
      configFileChooser = new FileChooserField(null, configChooser, FileChooserField.Mode.FILE_OPEN);
      configFileChooser.disableProperty().bind(Bindings.not(configFileRadio.selectedProperty()));

      FileChooserBuilder fileChooser = new FileChooserBuilder(proj.getChooserOwner());
      fileChooser.setTitle(Messages.batchEditWiz1SourceChooserTitleText$);
      fileChooser.getExtensionFilters().add(FileChooserBuilder.SPECTRUM_FILTER);
      spectrumChooser = new FileChooserField(null, fileChooser, FileChooserField.Mode.FILE_OPEN);
      spectrumChooser.disableProperty().bind(Bindings.not(spectrumRadio.selectedProperty()));

      // The order is required: buildLayout creates windowSpinner, bindListeners attaches listeners
      // to it, and refreshState reads the radios, spinner and choosers.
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
      // Max transformation window length spinner data model
      NumberRange windowLengthData = NumberRange.of(.0001, .02, 1, 4);

      windowSpinner = new NumberSpinner(windowLengthData);
      windowSpinner.setValue(0.005);

      windowSpinner.setPrefColumnCount(3);

      TextFlow descriptionFlow = new WrappingTextFlow(descriptionText);
      descriptionFlow.setMinHeight(DimensionScaler.scale(5.0 + 1.0));
      descriptionFlow.setPrefWidth(DimensionScaler.scale(18.0 * 2));
      
      GridPane outerGrid;
      // If the step already holds a grid, it is reused and emptied, so a second call rebuilds the
      // contents instead of stacking another grid.
      if (!this.getChildren().isEmpty())
      {
         outerGrid = (GridPane)this.getChildren().get(0);
         outerGrid.getChildren().clear();
      }
      else
      {
         outerGrid = new GridPane();
         outerGrid.setHgap(DimensionScaler.scale(1.0));
         outerGrid.setVgap(DimensionScaler.scale(2.5));
         outerGrid.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

         this.getChildren().add(outerGrid);
      }

      // The rows are no-config radio, spectrum radio, spectrum chooser, window-length row, config
      // radio and config chooser. The extra increment below leaves one empty row before the
      // description pane, which spans three columns.
      int rowNum = 0;

      Label label1 = new Label(Messages.batchEditWiz6MaxTransformWindowLabel1$);
      Label label2 = new Label(Messages.batchEditWiz6MaxTransformWindowLabel2$);
      HBox windowRow = new HBox(DimensionScaler.scale(0.5), label1, windowSpinner, label2);
      windowRow.setAlignment(Pos.CENTER_LEFT);

      outerGrid.add(noConfigRadio, 0, rowNum++, 2, 1);
      outerGrid.add(spectrumRadio, 0, rowNum++, 2, 1);
      // A negative top margin pulls the chooser up under its radio, and the left inset indents it
      // beneath that radio. The window row and the config chooser get the same treatment.
      GridPane.setMargin(spectrumChooser, new Insets(-DimensionScaler.scale(1.5), 0, 0, DimensionScaler.scale(2.0)));
      outerGrid.add(spectrumChooser, 0, rowNum++, 2, 1);
      GridPane.setMargin(windowRow, new Insets(-DimensionScaler.scale(1.5), 0, 0, DimensionScaler.scale(2.0)));
      outerGrid.add(windowRow, 0, rowNum++, 2, 1);
      outerGrid.add(configFileRadio, 0, rowNum++, 2, 1);

      GridPane.setMargin(configFileChooser, new Insets(-DimensionScaler.scale(1.5), 0, 0, DimensionScaler.scale(2.0)));
      outerGrid.add(configFileChooser, 0, rowNum++, 2, 1);
      rowNum++;
      outerGrid.add(new LabeledPane(Messages.batchEditWiz6DDescriptionLabel$, descriptionFlow), 0, rowNum++, 3, 1);
      outerGrid.setPadding(new Insets(0, DimensionScaler.scale(2.0), 0, DimensionScaler.scale(2.0)));
   }

   /**************************************************************************
    * Observer and Listener related methods
    *************************************************************************/
   private void bindListeners()
   {
      BatchEditModel model = (BatchEditModel)getWizard().getModel();

      // The task is only scheduled here; the flag is cleared right after scheduling, before the
      // task has read the file.
      spectrumChooser.setOnFileChosen((event) ->
      {
         getWizard().getTaskRunner().execute(new ProfiledCompoundsTask());
         useDefaultConfig_ = false;
      });

      configFileChooser.setOnFileChosen((event) ->
      {
         getWizard().getTaskRunner().execute(new ClusterFileTask());
         useDefaultConfig_ = false;
      });

      // One handler serves all three radios. It clears the model map for no config, or publishes
      // the cached map for the selected source, then refreshes the step.
      ActionHandler radioButtonEvent = (event) ->
      {
         if (noConfigRadio.isSelected())
         {
            model.clearTransformMap();
         }
        
         if (configFileRadio.isSelected())
         {
            // The config map is reloaded only when the cache is empty and a path exists. Because
            // the task runs asynchronously, the model first receives the current (possibly empty)
            // cache, and ClusterFileTask.finished replaces it later.
            if (manualOtm_.size() == 0 && configFileChooser.getPath() != null)
            {
               getWizard().getTaskRunner().execute(new ClusterFileTask());
            }
            model.setTransformMap(manualOtm_);
         }
        
         if (spectrumRadio.isSelected())
         {
            model.setTransformMap(cnxOtm_);
         }
         refreshState();
      };

      noConfigRadio.setOnAction(radioButtonEvent);
      configFileRadio.setOnAction(radioButtonEvent);
      spectrumRadio.setOnAction(radioButtonEvent);

      // Spinner text edits, spinner focus changes, AUTOFIT_CONFIG_FILE model changes and wizard
      // changes all simply rerun refreshState.
      textListener = (observable, oldValue,newValue) -> { refreshState(); };
      windowSpinner.textProperty().addListener(textListener);

      stateListener = (state) -> { refreshState(); };
      model.addStateListener(stateListener, ModelKey.AUTOFIT_CONFIG_FILE);

      focusListener = (observable, oldValue, newValue) -> { refreshState(); };
      windowSpinner.focusedProperty().addListener(focusListener);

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
      // Detaches what bindListeners attached, using the stored listener references.
      configFileChooser.setOnFileChosen(null);
      spectrumChooser.setOnFileChosen(null);

      spectrumRadio.setOnAction(null);

      windowSpinner.setOnAction(null);
      windowSpinner.textProperty().removeListener(textListener);

      BatchEditModel model = (BatchEditModel)getWizard().getModel();
      model.removeStateListener(stateListener);
      removeWizardListener(stepListener);
      windowSpinner.focusedProperty().removeListener(focusListener);
   }

   /**************************************************************************
    * State related methods
    *************************************************************************/
   private void refreshState()
   {
      BatchEditModel model = (BatchEditModel)getWizard().getModel();
      if (noConfigRadio.isSelected())
      {
         descriptionText.setText(Messages.batchEditWiz6AutoDescription$);
         setComplete(true);
         setStatus(Messages.batchStepComplete$, StatusType.OK);
         return;
      }
      else
      {
         if (spectrumRadio.isSelected())
         {
            descriptionText.setText(Messages.batchEditWiz6FromProfileDescription$);
   
            if (spectrumChooser.getPath() != null)
            {
               // An invalid spinner value sets an error status and marks the step incomplete.
               if (windowSpinner.isValueValid())
               {
                  double maxWindowLength = windowSpinner.getValue();
                  model.setMaxWindowLength(maxWindowLength);
   
                  setComplete(true);
                  setStatus(Messages.batchStepComplete$, StatusType.OK);
               }
               else
               {
                  setComplete(false);
                  setStatus(windowSpinner.getErrorMessage(false), StatusType.ERR);
               }
            }
            else
            {
               setComplete(false);
               setStatus(Messages.batchNoSpecifiedSpectrumError$, StatusType.ERR);
            }
            return;
         }
         else
         {
            if (configFileRadio.isSelected())
            {
               descriptionText.setText(Messages.batchEditWiz6CustomCalibrationDescription$);
   
               // The chooser path and the model's config file are checked separately. The model
               // file is set by the constructor preload or by a successful ClusterFileTask, and
               // clearState resets it to null.
               if (configFileChooser.getPath() != null)
               {
                  Path configFile = model.getConfigFile();
                  if (configFile == null)
                  {
                     setComplete(false);
                     setStatus(Messages.batchEditWiz6CNoFileSel$, StatusType.ERR);
                     return;
                  }
                  else
                  {
                     if (!Files.exists(configFile))
                     {
                        setComplete(false);
                        setStatus(Messages.fileNoLongerExistsError$, StatusType.ERR);
                        return;
                     }
                     else if(Files.isReadable(configFile))
                     {
                        setComplete(true);
                        setStatus(Messages.batchStepComplete$, StatusType.OK);
                     }
                     else
                     {
                        // File is lacking correct permissions
                        model.setConfigFile(null);
                        // After the model file is cleared, the recursive call takes the null
                        // branch and reports no file selected, so the recursion goes only one
                        // level deep.
                        this.refreshState();
                     }
                  }
               }
               else
               {
                  setComplete(false);
                  setStatus(Messages.batchEditWiz6CNoFileSel$, StatusType.ERR);
                  return;
               }
            }
         }
      }
      // Reached only from the config-file branch once the file is readable, or after the recursive
      // call. It logs the sizes of both cached maps and of the model's map.
      AppLog.debug(true, "----------------------------------------------0");
      if (manualOtm_ != null)
         AppLog.debug(true, "otmFromManualFile size =" + manualOtm_.size());
      else
         AppLog.debug(true, "otmFromManualFile is null");

      if (cnxOtm_ != null)
         AppLog.debug(true, "otmFromCnx size =" + cnxOtm_.size());
      else
         AppLog.debug(true, "otmFromCnx_ is null");
      if (model.getTransformMap() != null)
         AppLog.debug(true, "state otm size= " + model.getTransformMap().size());
      else
         AppLog.debug(true, "state otm is null");
   }

   /**************************************************************************
    * helper classes
    *************************************************************************/

   /** ProfiledCompoundsTask - The task used to get the profiled compounds from
    * a profile file and build the transform map from them.
    */
   private class ProfiledCompoundsTask extends WizardTask
   {
      /**
       * Starts as an empty sorted map, so finished() has a map to publish if reading fails or the
       * calibration is null.
       */
      private SortedMap profiledOtm = new TreeMap<>(new Comparator<CompoundKey>()
      {
         @Override
         public int compare(CompoundKey compound1, CompoundKey compound2)
         {
            return compound1.compareKey(compound2);
         }
      });

      private ProfiledCompoundsTask()
      {
         super(AutofitConfigStep.this, ProgressMode.NONE, false, false);
      }

      @Override
      protected void runInBackground()
      {
         // Reading happens only when the access check returns SUCCESS; any other status takes the
         // error branch at the end.
         Path importProfile = spectrumChooser.getPath();
         FileStatus status = ProfileFiles.checkAccess(importProfile);

         if (status == FileStatus.SUCCESS)
         {
            ProfileData profileData = ProfileFiles.read(importProfile);

            Calibration calibration = profileData.getCalibration();
            ProcessingParameters parameters = new ProcessingParameters(profileData.getParameters());

            // With a null calibration nothing is changed here, and finished() publishes the empty
            // initial map.
            if (calibration != null)
            {
               profiledOtm = TransformMaps.fromCalibration(parameters, calibration, true, ((BatchEditModel)getWizard().getModel()).getCompoundFilter());

               // No usable compounds: the model map is cleared and the spectrum chooser is reset.
               // The no-config radio is selected on the FX thread through runAndWait before the
               // error dialog is shown, and finished() then refreshes the state under the
               // no-config option.
               if (profiledOtm.isEmpty())
               {
                  // Handle Error case
                  profiledOtm.clear();
                  ((BatchEditModel)getWizard().getModel()).clearTransformMap();
                  FxUtils.runAndWait(() ->
                  {
                     spectrumChooser.getTextField().setText(null);
                     spectrumChooser.getRecentPaths().clear();
                     noConfigRadio.setSelected(true);
                  });

                  Dialogs.showError(project.getDialogOwner(), Messages.noProfiledCompoundsInFileError$,
                        Messages.errorLabel$, true);
               }
               else
               {
                  // Report profiled compounds that are missing from the compound library
                  Set<Compound> allCompounds = Set.of(CompoundLibrary.getInstance().getCompounds());
                  // Each profiled compound that is absent from the library's compound set is
                  // appended as a tab-terminated name and counted.
                  Set<Compound> profiledCompounds = calibration.getCompounds();

                  int missingCompoundCount = 0;
                  String missingCompoundNames = "";
                  for (Compound compound : profiledCompounds)
                  {
                     if (!allCompounds.contains(compound))
                     {
                        missingCompoundNames += compound.getName() + "\t";
                        ++missingCompoundCount;
                     }
                  }

                  if (missingCompoundCount > 0)
                  {
                     // Confirm at least one
                     if (missingCompoundCount > 10)
                     {
                        // With more than ten names, index 9 of the tab positions is the tenth tab,
                        // so the substring keeps exactly the first ten names. For 12 missing
                        // compounds, ten names remain and ", ..." is appended below.
                        List<Integer> positions = MessageUtils.indexesOf(missingCompoundNames, "\t");
                        int threshold = positions.get(9);
                        missingCompoundNames = missingCompoundNames.substring(0, threshold);
                     }

                     // Tabs become separators, for example "A\tB\t" becomes "A, B, ", and the
                     // removeEnd call below turns that into "A, B".
                     String missingCompounds = missingCompoundNames.replaceAll("\t", ", ");

                     // Remove trailing comma
                     missingCompounds = Strings.CI.removeEnd(missingCompounds, ", ");

                     // If there are 11 or more compounds add the ellipsis
                     if (missingCompoundCount > 10)
                     {
                        missingCompounds += ", ...";
                     }

                     String message = Messages.transformMapCreationMissingCompounds$;
                     // pluralize picks the plural form when more than one compound is missing, and
                     // printf fills in the count and the name list.
                     message = Messages.printf(Messages.pluralize(message, (missingCompoundCount > 1)),
                           missingCompoundCount, missingCompounds);

                     String title = Messages.batchEditMissingCompoundsTitle$;
                     title = Messages.pluralize(title, (missingCompoundCount > 1));

                     Dialogs.showWarning(getWizard().getWindow(), message, title, true);
                  }
               }
            }
         }
         else
         {
            // Set the compoundsList to be empty and display error based upon status;
            profiledOtm.clear();
            ((BatchEditModel)getWizard().getModel()).clearTransformMap();
            // Controls are touched only inside runAndWait, so the reset runs on the FX thread
            // before the status error is shown.
            FxUtils.runAndWait(() ->
            {
               spectrumChooser.getTextField().setText(null);
               spectrumChooser.getRecentPaths().clear();
               noConfigRadio.setSelected(true);
            });

            // Display status message
            FileStatus.showError(status, project.getDialogOwner());
         }
      }

      @Override
      protected void finished()
      {
         BatchEditModel model = (BatchEditModel)getWizard().getModel();
         // Publishes whatever map the task ended with, including the empty map left by an error
         // path, both to cnxOtm_ and to the model, then refreshes the step.
         cnxOtm_ = profiledOtm;
         model.setTransformMap(cnxOtm_);
         refreshState();
      }

      @Override
      protected String getBusyMessage()
      {
         return Messages.batchEditWiz2ReadingProfiledDelayMsg$;
      } 
   }

   /**
    * Reads the file chosen in configFileChooser into a transform map. On success it records that
    * file as the model's config file, which refreshState requires before it marks the config
    * option complete.
    */
   private class ClusterFileTask extends WizardTask
   {
      private SortedMap clusterOtm = new TreeMap<>(new Comparator<CompoundKey>()
      {
         @Override
         public int compare(CompoundKey compound1, CompoundKey compound2)
         {
            return compound1.compareKey(compound2);
         }
      });

      private ClusterFileTask()
      {
         super(AutofitConfigStep.this, ProgressMode.NONE, false, false);
      }

      @Override
      protected void runInBackground()
      {
         Path template = configFileChooser.getPath();
         File templateFile = template.toFile();

         if (templateFile.canRead())
         {
            // The two null arguments are passed to fromFile unchanged.
            clusterOtm = TransformMaps.fromFile(template, null, null);

            // A null result leads to a fresh empty map, a reset of the state on the FX thread, and
            // an error dialog; finished() then publishes the empty map.
            if (clusterOtm == null)
            {
               clusterOtm = new TreeMap<>(new Comparator<CompoundKey>()
               {
                  @Override
                  public int compare(CompoundKey compound1, CompoundKey compound2)
                  {
                     return compound1.compareKey(compound2);
                  }
               });
               FxUtils.runAndWait(this::clearState);
               Dialogs.showError(project.getDialogOwner(), Messages.novalidClusterOverwriteFoundInFileError$,
                     Messages.errorLabel$, true);
            }
            else
            {
               ((BatchEditModel)getWizard().getModel()).setConfigFile(template);
            }
         }
         else
         {
            // An unreadable file empties the map and resets the state the same way before the
            // permission error is shown.
            clusterOtm.clear();
            FxUtils.runAndWait(this::clearState);

            Dialogs.showError(project.getDialogOwner(), Messages.noReadPermissionError$,
                  Messages.errorLabel$, true);
         }
      }

      /**
       * Resets the model map and config file, empties the chooser's text and recent paths, and
       * reselects no config. Callers run it through FxUtils.runAndWait because it changes
       * controls.
       */
      private void clearState()
      {
         clusterOtm.clear();
         ((BatchEditModel)getWizard().getModel()).clearTransformMap();
         ((BatchEditModel)getWizard().getModel()).setConfigFile(null);
         configFileChooser.getRecentPaths().clear();
         configFileChooser.getTextField().setText(null);
         noConfigRadio.setSelected(true);
      }

      @Override
      protected void finished()
      {
         BatchEditModel model = (BatchEditModel)getWizard().getModel();
         // Replaces the manual-file cache and the model's map with the task's map, so a later
         // config radio selection reuses it.
         manualOtm_ = clusterOtm;
         model.setTransformMap(manualOtm_);
         refreshState();
      }

      @Override
      protected String getBusyMessage()
      {
         return Messages.batchEditWiz2ReadingProfiledDelayMsg$;
      }
   }
}
