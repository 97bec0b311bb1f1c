/*
 * Lets the user pick, compute, load and apply a spline baseline correction for the current
 * spectrum. The method combo and settings popup configure it. The find button either runs an
 * automatic fit in AutoBaselineTask or reads stored breakpoints through LoadBaselineTask, and the
 * load button and drag-and-drop read a baseline from a file. The field lastBC remembers the last
 * automatic result so that a second press of the find button resets to the stored baseline. The
 * flag updatingBaseline stops the handlers from recomputing while a loaded baseline is pushed into
 * the controls. Action events on the control save the method, the settings and the current
 * breakpoints to preferences, and the LAST_BASELINE path reads them back.
 */
package bratenia.ccma.baseline;

import bratenia.ccma.core.data.archive.BaselineFileIO;
import bratenia.ccma.core.ui.dialogs.MessageBoxes;
import bratenia.ccma.core.ui.dialogs.WarningDialog;
import bratenia.ccma.core.ui.dialogs.progress.ProgressDialog;
import bratenia.ccma.core.ui.files.FileChooser;
import bratenia.ccma.core.ui.files.FileKind;
import bratenia.ccma.core.ui.controls.HelpTooltip;
import bratenia.ccma.core.ui.control.IconButton;
import bratenia.ccma.core.ui.control.event.ActionHandler;
import bratenia.ccma.core.ui.controls.state.ModelState;
import bratenia.ccma.core.ui.layout.TitledGroup;
import bratenia.ccma.core.ui.cell.baseline.SplineMethodCell;
import bratenia.ccma.core.ui.scaling.DimensionScaler;
import bratenia.ccma.core.ui.style.TextFactory;
import bratenia.ccma.core.io.results.LoadResult;
import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.model.spectrum.items.SpectrumItem;
import bratenia.ccma.core.model.spectrum.items.SplineBaseline;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.util.DragAndDropHandler;
import bratenia.ccma.core.util.ResourceLoader;
import bratenia.ccma.core.util.processing.spline.SplineConfig;
import bratenia.ccma.core.util.processing.spline.SplineMethod;
import bratenia.ccma.application.preferences.AppPreferences;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ModelContext;
import bratenia.ccma.processor.ProcessingContext;
import bratenia.ccma.processor.panels.BaseModulePanel;
import bratenia.ccma.ui.spline.SplineSettingsMenu;
import bratenia.utils.MessageUtils;
import bratenia.utils.PlatformUtils;
import bratenia.utils.tasks.BackgroundTask;
import bratenia.utils.log.AppLog;
import bratenia.utils.threads.ThreadUtils;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import static bratenia.ccma.processor.Messages.*;

final class BaselineCorrectionPanel extends BaseModulePanel
{
	/** combo with the baseline types */
	private final ComboBox<SplineMethod> bcTypeCombo       = new ComboBox<>(
		FXCollections.observableArrayList(EnumSet.complementOf(EnumSet.of(SplineMethod.NONE))));

	/** button used to fire the baseline calculation */
	private final Button                findBCButton      = new IconButton(baselineTabFindBCButtonText$);
	/**
	 * Icon-only button that submits a LoadBaselineTask with no path, so the task opens a file
	 * chooser.
	 */
	private final Button                loadFromFileButton = new IconButton("", ResourceLoader.load("/graphics/icons/filechooser/16x16/cnxfile.png"));

	private final Button                settingsButton    = new IconButton("", ResourceLoader.load("/graphics/icons/processor/16x16/effect.settings.png"));
	/**
	 * The popup is given the combo's value property, so its options follow the selected method.
	 */
	private final SplineSettingsMenu    settingsPopup     = new SplineSettingsMenu(bcTypeCombo.valueProperty());

	/** Represents the state of BC when an automatic method is selected */
	private SplineBaseline lastBC;

	/**
	 * The listeners are kept in fields so that unwireHandlers can remove the same instances that
	 * wireHandlers added.
	 */
	private MapChangeListener settingsMapListener;
	private ChangeListener    customItemsListener;
	private ActionHandler     actionListener;

	/**
	 * True only while LoadBaselineTask writes a loaded baseline into the combo and the settings
	 * map on the FX thread; the find handler and the map listener return early while it is set, so
	 * those writes don't start a new calculation.
	 */
	private boolean updatingBaseline = false;

	/**
	 * buildUI sets the combo value and fills the settings map before wireHandlers adds the
	 * handlers and listeners, so that initial setup fires none of them.
	 */
	public BaselineCorrectionPanel (PanelHost host)
	{
		super(host);

		buildUI();
		updateGUI();
		wireHandlers();
	}

	@Override
	public void dispose ()
	{
		unwireHandlers();

		super.dispose();
	}

	/**
	 * True only when both baselines exist and are equal; for example, after resetBaseline clears
	 * lastBC it returns false even though a current baseline exists.
	 */
	private boolean isLastBCSelected()
	{
		SplineBaseline currBC = getModule().getCurrentBC();
		AppLog.info("in BCFound with currentBC !=null " + (currBC !=null) + "lastBC_ !=null " + (lastBC !=null));
		AppLog.info("will return "+(currBC != null && lastBC != null && lastBC.equals(currBC) ) );
		return (currBC != null && lastBC !=null) && lastBC.equals(currBC);
	}

	/**
	 * Chooses the find button label in priority order: the LAST_BASELINE method always shows the
	 * load text, then the reset text if the current baseline is the last automatic result, and
	 * otherwise the find text. It also disables the whole control when isEnabledFor rejects the
	 * current baseline.
	 */
	void updateGUI()
	{
		AppLog.info("in updateGUI");
		if ( bcTypeCombo.getValue() == SplineMethod.LAST_BASELINE)
		{
			findBCButton.setText("Load baseline breakpoints");
		}
		else if ( isLastBCSelected() )
		{
			findBCButton.setText(baselineTabResetButtonText$);
		}
		else
		{
			findBCButton.setText(baselineTabFindBCButtonText$);
		}

		getControl().setDisable(!isEnabledFor( getModule().getCurrentBC()));
	}

	private void buildUI ()
	{

		// build baseline correction type combo
		bcTypeCombo.setCellFactory(list -> new SplineMethodCell());
		bcTypeCombo.setButtonCell(new SplineMethodCell());
		// The stored baseline's config sets the initial method and seeds the popup's settings.
		SplineBaseline baselineBC = getModule().getStoredBC();
		bcTypeCombo.setValue(baselineBC.getConfig().getMethod());

		AppLog.info("AutoBaselineHint getSettings Map contains:");
		baselineBC.getConfig().getSettings().forEach((s, o) ->
			AppLog.info(s + "\t" + o.toString()));

		// Filled here, before settingsMapListener is attached in wireHandlers, so this putAll does
		// not trigger a recalculation.
		settingsPopup.getSettingsMap().putAll(baselineBC.getConfig().getSettings());

		// collect formatted text into a text label
		String htmlText = baselineTabLine1LabelText$ +"\n\n"+baselineTabLine2LabelText$+"\n\n"+
			printf(baselineTabLine3LabelText$, (PlatformUtils.isMac())?baselineTabLine3OSXKeyText$:baselineTabLine3KeyText$)+"\n\n"+
			baselineTabLine4LabelText$+"\n\n"+baselineTabLine5LabelText$;
		TextFlow autoBaselineHint = TextFactory.createTextFlow(htmlText);
		autoBaselineHint.setMaxWidth(Region.USE_PREF_SIZE);
		autoBaselineHint.setMinWidth(Region.USE_PREF_SIZE);

		//We are building up a rather complex set of rules for when the setting menu is enabled
		settingsButton.disableProperty().bind(new ObjectBinding()
		{
			{
				super.bind(settingsPopup.showingProperty(), bcTypeCombo.valueProperty());
			}

			@Override
			protected Boolean computeValue ()
			{
				return disabledState();
			}

			protected Boolean disabledState ()
			{
				SplineMethod method = bcTypeCombo.getValue();
				EnumSet<SplineMethod> splines = EnumSet.of(SplineMethod.CMX_SPLINE,SplineMethod.WHITTAKER_SPLINE,SplineMethod.BXR_SPLINE);

				return
				(
					!splines.contains(method)
					||
					settingsPopup.isShowing()
				);
			}
		});
		settingsButton.setMinWidth(Region.USE_COMPUTED_SIZE);
		HBox buttonsBox = new HBox(DimensionScaler.scale(0.25), bcTypeCombo, settingsButton,loadFromFileButton);

		// Restores the lambda slider of the stored method; the cast unboxes, so the stored
		// settings must hold that key as a Double. Other methods leave the sliders untouched.
		switch (baselineBC.getConfig().getMethod())
		{
			case WHITTAKER_SPLINE:
				double lambdaValue = (double) baselineBC.getConfig().getSettings().get("wh_spline.lambda");
				AppLog.info("setting slider to " + lambdaValue);
				settingsPopup.getWhLambdaSlider().setValue(lambdaValue);
				break;
			case BXR_SPLINE:
				lambdaValue = (double) baselineBC.getConfig().getSettings().get("bxr_spline.lambda");
				AppLog.info("setting slider to " + lambdaValue);
				settingsPopup.getBxrLambdaSlider().setValue(lambdaValue);
				break;
		}
		settingsPopup.selectHighFrequency();


		// build bottom panel
		VBox bcButtonVBox = new VBox(DimensionScaler.scale(1.0), buttonsBox, findBCButton);
		bcButtonVBox.setAlignment(Pos.BASELINE_RIGHT);
		bcButtonVBox.setMinWidth(Region.USE_PREF_SIZE);
		TitledGroup bcButtonGroup = new TitledGroup(baselineTabAutoBaselineGroupTitle$, bcButtonVBox);
		bcButtonGroup.setContentPadding(
			new Insets(DimensionScaler.scale(1.5), DimensionScaler.scale(2.5), DimensionScaler.scale(2.0), DimensionScaler.scale(2.5)));

		// groups
		StackPane helpPane = new StackPane(autoBaselineHint);
		HBox.setHgrow(helpPane, Priority.ALWAYS);
		HBox.setHgrow(bcButtonGroup, Priority.ALWAYS);
		HBox.setMargin(helpPane, new Insets(0, DimensionScaler.scale(1.0), 0, DimensionScaler.scale(1.0)));
		HBox.setMargin(bcButtonGroup, new Insets(0, DimensionScaler.scale(2.0), 0, DimensionScaler.scale(1.0)));
		HBox container = new HBox(helpPane, bcButtonGroup);
		container.setAlignment(Pos.CENTER);
		container.setMaxHeight(Region.USE_PREF_SIZE);

		// panel
		setContent(container);
	}

	private void wireHandlers ()
	{
		ProcessingContext context = getModule().getContext();
		SpectrumDocument spectrum = context.getDataModel().getSpectrum();
		// A null path makes the task ask for a file with a chooser.
		loadFromFileButton.setOnAction(event -> context.submit(new LoadBaselineTask(true, null)));

		String tooltipStyle = "\n" +
			"    -fx-border-width: 5px;\n" +
			"    -fx-font-size: 14px ;\n" +
			"    -fx-background-radius: 4;\n" +
			"    -fx-border-radius: 4;\n";

		Tooltip tooltipLoadButton = new HelpTooltip(baselineLoadingToolTip$);
		tooltipLoadButton.setShowDelay(Duration.seconds(2.0));
		tooltipLoadButton.setStyle(tooltipStyle);
		loadFromFileButton.setTooltip(tooltipLoadButton);

		// set actions
		findBCButton.setOnAction(event ->
		{
			// Ignores presses made while a loaded baseline is being applied.
			if ( updatingBaseline )
				return;

			// Pressing again while the last automatic result is current acts as a toggle and goes
			// back to the stored baseline instead of recomputing.
			if ( isLastBCSelected() )
			{
				//do a reset
				AppLog.info("\t resetting baseline within findBCButton_");
				resetBaseline();
				return;
			}

			SplineMethod bcType = bcTypeCombo.getValue();
			// The settings and the method are read when the button is pressed and captured by the
			// lambda, which runs later on the background task.
			Map settings = settingsPopup.getSplineSettings();
			switch (bcType)
			{
				case BXR_SPLINE:
				case WHITTAKER_SPLINE:
				case CMX_SPLINE:
					context.submit(new AutoBaselineTask(() -> SplineDefaults.createBaseline(new SplineConfig(bcType, settings), spectrum)));
					AppLog.info("finished running cmd");
					break;

				// The button reads "Load baseline breakpoints" for the last baseline: it loads the
				// stored breakpoints. A file is loaded from the combo and the load button.
				case LAST_BASELINE:
					context.submit(new LoadBaselineTask(false, null));
					break;

				case FROM_FILE:
					AppLog.info("doing nothing");
					break;

				// The linear baseline is computed right away on the FX thread; lastBC is set
				// first, so isLastBCSelected sees it and the button switches to the reset text.
				case LINEAR:
					lastBC = SplineDefaults.createLinearBaseline(spectrum);

					if ( getModule().getStoredBC().equals(lastBC) )
						updateGUI();

					getModule().setBC(lastBC, true);
					context.getStatusBar().setStatus(baselineTabLinearStatusText$);
					break;

				// Any method not listed above throws.
				default:
					throw new IllegalStateException();
			}
		});

		// LAST_BASELINE loads from preferences only if saved breakpoints exist, FROM_FILE opens
		// the chooser, and any other method drops the current fit by going back to the stored
		// baseline.
		bcTypeCombo.setOnAction(event ->
		{
			switch (bcTypeCombo.getValue())
			{
				case LAST_BASELINE:
				{
					updateGUI();//to update button text;

					// Check if the last breakpoints exist in the preferences.
					if ( AppPreferences.has("platform.baseline.correction.lastused.breakpoints") )
						context.submit(new LoadBaselineTask(false, null));
					settingsPopup.selectCustomFrequency();
					break;
				}

				case FROM_FILE:
				    context.submit(new LoadBaselineTask(true, null));
					break;

				default:
					AppLog.info("calling resetting baseline from bcTypeCombo_.setOnAction");
					resetBaseline();
			}
		});
		settingsButton.setOnAction(event ->
		{
			if ( settingsPopup.isShowing())
				settingsPopup.hide();
			else
				settingsPopup.show(settingsButton, Side.BOTTOM, 0.0, 0.0);
		});

		//set tooltips
		Tooltip bcTypeToolTip = new HelpTooltip(bcTypeToolTipTitle$);
		bcTypeToolTip.setShowDelay(Duration.seconds(2.0));
		bcTypeToolTip.setStyle(tooltipStyle);
		bcTypeCombo.setTooltip(bcTypeToolTip);

		//set tooltips
		Tooltip bcSettingToolTip = new HelpTooltip(bcSettingToolTipTitle$);
		bcSettingToolTip.setShowDelay(Duration.seconds(2.0));
		bcSettingToolTip.setStyle(tooltipStyle);
		settingsButton.setTooltip(bcSettingToolTip);

		//need to recalculate BC if the parameters change
		settingsMapListener = new MapChangeListener()
		{
			@Override
			public void onChanged (Change change)
			{
				if ( updatingBaseline )
					return;

				AppLog.info("resetting baseline from settingsMapListener_");
				resetBaseline();
				AppLog.info("fireing findBCButton_");
				findBCButton.fire();
			}
		};

		settingsPopup.getSettingsMap().addListener(settingsMapListener);

		ModelState spectrumState = getModule().getContext().getModelContext();

		// When the selection property turns true, every popup item except one whose text is
		// "Custom" (case ignored) is disabled; when it turns false they are enabled again. Items
		// with no text are skipped.
		customItemsListener = (o, oldVal, newVal) ->
			settingsPopup.getItems().forEach(item ->
			{
				if ( item.getText() == null )
					return;
				if ( !item.getText().equalsIgnoreCase("Custom") )
					item.setDisable((boolean)newVal);
			});
		spectrumState.getSettings().getSelectionProperty().addListener(customItemsListener);

		// These three preference keys are what LoadBaselineTask reads back when the method is
		// LAST_BASELINE.
		actionListener = event ->
		{
			AppPreferences.set("processor.baseline.correction.bctype", bcTypeCombo.getValue().getKey());
			AppPreferences.set("processor.baseline.correction.bcsettings", SplineDefaults.serialize(settingsPopup.getSplineSettings()));
			AppPreferences.set("platform.baseline.correction.lastused.breakpoints", SplineDefaults
				.serialize(getModule().getCurrentBC(), spectrum));
		};

		getControl().addEventHandler(ActionEvent.ACTION, actionListener);

		// Exactly one CNX file in the drop is loaded; any other count shows a warning. For
		// example, one CNX plus one text file loads the CNX, while two CNX files show the warning.
		DragAndDropHandler dragAndDropHandler = new DragAndDropHandler(false, FileKind.CNX.extensions())
		{
			@Override
			protected void handleFiles (final List<Path> files)
			{
				long cnxCount = files.stream().filter(FileKind.CNX::matches).count();
				if (cnxCount == 1)
				{
					files.stream().filter(FileKind.CNX::matches).findFirst().ifPresent(BaselineCorrectionPanel.this::loadFromFile);
				}
				else
				{
					WarningDialog warningDialog = new WarningDialog(  context,
			    		Messages.baselineDNDSingleOnlyWarning$,
			    		Messages.baselineDNDSingleTitle$);
					context.submit(warningDialog);
				}
			}
		};
		setOnDragOver(dragAndDropHandler);
		setOnDragDropped(dragAndDropHandler);
	}

	/**
	 * Reinstalls the stored baseline and forgets the automatic result, so the button goes back to
	 * the find text.
	 */
	private void resetBaseline()
	{
		getModule().setBC(getModule().getStoredBC(), true);
		lastBC = null;
		updateGUI();
	}

	/**
	 * Undoes wireHandlers; this must run on dispose so the listeners on the shared settings
	 * property and the popup map don't outlive the panel.
	 */
	private void unwireHandlers ()
	{
		findBCButton.setOnMousePressed(null);
		findBCButton.setOnAction(null);

		loadFromFileButton.setOnAction(null);

		settingsPopup.getSettingsMap().removeListener(settingsMapListener);

		getModule().getContext().getModelContext().getSettings().getSelectionProperty().removeListener(customItemsListener);

		getControl().removeEventHandler(ActionEvent.ACTION, actionListener);
	}

	private void loadFromFile (final Path file)
    {
    	getModule().getContext().submit(new LoadBaselineTask(true, file));
    }


	/**
	 * Builds a breakpoints string and a config either from a CNX file (from the given path or from
	 * a chooser) or from the preferences. It then rebuilds a baseline against the current spectrum
	 * and installs it on the FX thread. If nothing is loaded, the combo falls back to the current
	 * baseline's method.
	 */
	private final class LoadBaselineTask extends BackgroundTask
	{
		private final boolean fromFile;
		private final Path path;

		private LoadBaselineTask (final boolean fromFile, final Path path)
		{
			super(false, false);
			this.fromFile = fromFile;
			this.path = path;
		}

		@Override
		public void run ()
		{
			super.run();

			ProcessingContext context = getModule().getContext();
			SpectrumDocument spectrum = context.getDataModel().getSpectrum();
			// Starts as NONE so the finally block can close it whether or not a dialog was shown.
			ProgressDialog delayDialog = ProgressDialog.NONE;
			try
			{
				String breakpointsString = null;
				SplineConfig config = null;
				ModelContext modelContext = context.getModelContext();
				if ( fromFile )
				{
					Path file = path;
					FileChooser chooser;
					// With no path given, the chooser supplies one; if it yields null, nothing is
					// loaded and breakpointsString stays null.
					if ( file == null )
					{
						chooser = new FileChooser(context.getOwner());
						chooser.setTitle(baselineImportChooserTitle$);
						chooser.getExtensionFilters().add(FileChooser.DEFAULT_FILTER);
						chooser.setSelectedFilter(FileChooser.DEFAULT_FILTER);
						file = chooser.chooseFile(context.getModelContext());
					}
					if ( file != null )
					{
						LoadResult result = BaselineFileIO.validate(file);

						if ( result == LoadResult.SUCCESS )
						{
							delayDialog = ProgressDialog.show( baselineLoadingDelayDialogTitle$, context.getModelContext());

							SpectrumDocument spectrumDoc = new SpectrumDocument(BaselineFileIO.readContent(file));
							spectrumDoc.load(false, true);

							// The first SplineBaseline in the file is used; the count below is
							// only used to warn when the file holds more than one.
							SpectrumItem tmpBaseline = spectrumDoc.getRoot().items().filter((f) ->  f instanceof SplineBaseline).findFirst().orElse(null);
							long baselineCount = spectrumDoc.getRoot().items().filter((f) ->  f instanceof SplineBaseline).toArray().length;
							if(tmpBaseline != null)
							{
								SplineBaseline fileBaseline =  (SplineBaseline)tmpBaseline;
								breakpointsString = SplineDefaults.serialize(fileBaseline, spectrumDoc);
								config = fileBaseline.getConfig();
								// Marks the config as using given breakpoints, as the preferences
								// path does as well.
								config.getSettings().put("useCustomBPKey", true);
								if(baselineCount > 1)
									MessageBoxes.showWarning(modelContext, severalBaselinesFound$, severalBaselinesTitle$, true);
							}
							else
								MessageBoxes.showInfo(modelContext,noBaselineFound$,noBaseLineTitle$,true);
						}
						else
						{
							LoadResult.report(result,modelContext);
							markFailed(true);
						}
					}
				}
				else
				{
					//load the last settings from global prefs
					AppLog.info("Using breakpoints stored in Preferences");
					SplineMethod method = SplineMethod.fromKey(AppPreferences.get("processor.baseline.correction.bctype"));
					String settingsString = AppPreferences.get("processor.baseline.correction.bcsettings");
					Map<String, Object> bcSettings = SplineDefaults.parseSettings(method, settingsString);
					bcSettings.put("useCustomBPKey", true);
					breakpointsString = AppPreferences.get("platform.baseline.correction.lastused.breakpoints");
					config = new SplineConfig(method, bcSettings);
				}

				// breakpointsString stays null when the file was invalid, had no baseline or no
				// file was chosen, and the else branch then only resyncs the combo.
				if ( breakpointsString != null )
				{
					//There is something to load, telling the model
					AppLog.info(MessageUtils.format("Calling baselineWithGivenBP"));
					// A null result means the breakpoints could not be fitted to the current
					// spectrum, and the user is told so.
					SplineBaseline baseline = SplineDefaults.createFromBreakpoints(spectrum, config, breakpointsString);
					if ( baseline == null )
					{
						MessageBoxes.showInfo(context.getModelContext(), incompatibleBaselineFound$, incompatibleBaselineTitle$, true);
					}
					else
					{   AppLog.info(MessageUtils.format(" Setting new baseline in model with the following:"));
						AppLog.info(baseline.getConfig().getMethod().toString() );
						AppLog.info(SplineDefaults.serialize(baseline.getConfig().getSettings()));

						// breakpointsString is reassigned above, so it is not effectively final;
						// this one-element array lets the lambda capture its value.
						final String[] bpStringArray = new String[1];
						bpStringArray[0] = breakpointsString;
						//finishing up
						context.getDataModel().lock(getClass().getName());

						// Runs on the FX thread while the data model is locked; updatingBaseline
						// brackets the combo and map writes so their listeners don't reset or
						// recompute.
						ThreadUtils.runAndWait(() ->
						{
							updatingBaseline = true;
							SplineConfig conf = baseline.getConfig();
							conf.getSettings().put("useCustomBPKey",true);
							conf.getSettings().put("breakPointsString", bpStringArray[0]);

							// Sets the breakpoint-count setting of the loaded method to 0; for
							// other methods no key is changed.
							switch (conf.getMethod() )
							{
								case WHITTAKER_SPLINE:
									conf.getSettings().put("wh_spline.num.bp", 0);
									break;
								case BXR_SPLINE:
									conf.getSettings().put("bxr_spline.num.bp", 0);
									break;
								case CMX_SPLINE:
									conf.getSettings().put("spline.num.bp.windows", 0);
									break;
								default:
									break;
							}
							// setBC comes after the combo and map writes, so the loaded baseline
							// is the one installed once any handlers those writes trigger have
							// run.
							bcTypeCombo.setValue(conf.getMethod());
							settingsPopup.getSettingsMap().putAll(conf.getSettings());
							getModule().setBC(baseline,true);
							context.getStatusBar().setStatus(baselineLoadedStatusMessage$);
							updatingBaseline=false;
						});

						context.getDataModel().unlock(getClass().getName());
					}
				}
				else
				{
					// Nothing was loaded, so the combo is set back to the method of the baseline
					// that is still current, for example when LAST_BASELINE was picked but no
					// breakpoints were produced.
					SplineMethod method = getModule().getCurrentBC().getConfig().getMethod();
					context.getDataModel().lock(getClass().getName());
					ThreadUtils.runAndWait(() -> bcTypeCombo.setValue(method));
					context.getDataModel().unlock(getClass().getName());

				}

			}
			catch ( final Throwable t )
			{
				AppLog.error(t);
			}
			finally
			{
				delayDialog.close();
			}
		}
	}

	/**
	 * Runs the given computation with the data model locked and a progress dialog shown. It then
	 * records the result as lastBC on the FX thread and installs it unless it equals the stored
	 * baseline.
	 */
	private final class AutoBaselineTask extends BackgroundTask
	{
		private final Callable computation;

		private AutoBaselineTask (final Callable computation)
		{
			super(false, false);

			this.computation = computation;
		}

		@Override
		public void run ()
		{
			super.run();

			ProcessingContext context = getModule().getContext();
			if ( context.getDataModel().getSpectrum() == null )
			{
				AppLog.info("ERROR: no spectrum available to BC!");
			}
			else
			{
				ProgressDialog delayDialog = ProgressDialog.NONE;
				try
				{
					//lock the model for the entire execution time
					context.getDataModel().lock(getClass().getName());

					//update GUI to indicate progress
					delayDialog = ProgressDialog.show(baselineTabAutoDelayDialogText$, context.getModelContext());

					// The lock is taken inside the try block, so the finally block releases it
					// even when the computation throws.
					SplineBaseline baseline = (SplineBaseline) computation.call();

					//finishing up
					ThreadUtils.runAndWait(() ->
					{
						lastBC = baseline;
						// If the result equals the stored baseline, setBC is skipped and only the
						// button label is refreshed, which now shows the reset text because lastBC
						// matches.
						if ( getModule().getStoredBC().equals(baseline))
						{
							AppLog.info("updateGUI() from runAndWait");
							updateGUI();
						}
						else
						{
							AppLog.info("installing new BC in modulet");
							getModule().setBC(lastBC,true);
						}
						if ( baseline != null )
							context.getStatusBar().setStatus(baselineTabSplineStatusText$);
					});
				}
				catch ( final Throwable t )
				{
					AppLog.error("unexpected error in auto baseline:", t);
				}
				finally
				{
					context.getDataModel().unlock(getClass().getName());
					delayDialog.close();
				}
			}
		}
	}
}
