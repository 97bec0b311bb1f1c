/*
 * Holds the Profiler's user-visible texts as constants, with helpers that pick a text's number
 * form and fill its format slots. A two-form text is split at the first SPLIT marker. pluralize
 * picks the part by a boolean, and printf then fills that part's String.format slots, or returns
 * it unchanged when given no arguments. The hotkey constants use the same notation as the
 * accelerator strings that the selection menu classes pass to KeyCombination.valueOf.
 */
package bratenia.ccma.profiler.actions;

/**
 * The Profiler's texts. A text with a singular and a plural form reads "singular<->>plural"; a
 * text may hold markup ([bold|...], [i|...], [url| label]) and String.format slots.
 */
public final class Messages
{
	/**
	 * Separates a text's singular form from its plural form. plural skips past its four
	 * characters, so changing the marker changes how every two-form constant splits.
	 */
	private static final String SPLIT = "<->>";

	// File menu
	public static final String openSpectrumOpenActionName$ = "Open Spectrum...";
	/**
	 * All hotkeys here differ from one another and from shortcut+M and shortcut+shift+M, which the
	 * selection menus take. A new hotkey must not reuse any of them, or two actions compete for
	 * one key.
	 */
	public static final String openSpectrumOpenActionHotKey$ = "shortcut+O";
	public static final String saveCNXFileSaveActionName$ = "Save";
	public static final String saveCNXFileSaveActionHotKey$ = "shortcut+S";
	public static final String saveCNXFileSaveAsActionName$ = "Save As...";
	public static final String closeSpectrumActionName$ = "Close Spectrum";
	public static final String closeSpectrumActionHotKey$ = "shortcut+W";
	public static final String importMetaProfileActionName$ = "Import Profile...";
	public static final String exportProfiledPackActionName$ = "Profiled Compound Pack...";
	public static final String exportCompoundTableActionName$ = "Compound Table...";
	public static final String exportDataActionName$ = "Export Concentrations...";
	public static final String exportDMActionName$ = "Export Concentrations for Data Mining...";
	public static final String spectralBinningActionName$ = "Spectral Binning...";
	/**
	 * The %s slot takes a name. printf with no arguments returns this text with %s still in it, so
	 * the name must always be passed.
	 */
	public static final String sendToProcessorActionName$ = "Send to %s";
	public static final String sendToProcessorActionHotKey$ = "shortcut+E";
	public static final String exitProfilerActionName$ = "Exit";

	// Selection and view
	public static final String selectAllActionName$ = "Select All";
	public static final String selectAllActionHotKey$ = "shortcut+A";
	public static final String rememberSelectionActionName$ = "Remember Selection";
	public static final String restoreSelectionActionName$ = "Restore Selection";
	public static final String restoreSelectionActionHotkey$ = "shortcut+R";
	public static final String filterCompoundActionName$ = "Filter Compounds by Location...";
	public static final String toggleEnforceXformWindowsActionName$ = "Enforce Transform Windows";
	public static final String toggleEnforceXformWindowsActionHotKey$ = "shortcut+T";
	public static final String toggleClusterNavigatorActionName$ = "Cluster Navigator";

	// Edits
	public static final String adjustStarsAddStarActionName$ = "Star Compound<->>Star Compounds";
	public static final String adjustStarsUnstarActionName$ = "Unstar";
	public static final String adjustPinsAddPinActionName$ = "Pin";
	public static final String adjustPinsUnpinActionName$ = "Unpin";
	public static final String adjustColorsAssignActionName$ = "Assign Colors";
	public static final String adjustColorsClearActionName$ = "Clear Colors";
	public static final String chooseColorActionName$ = "Choose Color...";
	public static final String adjustConcLocksAddLockActionName$ = "Lock Concentration<->>Lock Concentrations";
	public static final String lockConcentrationHotKey$ = "shortcut+L";
	public static final String clearConcLocks$ = "Clear Concentration Lock<->>Clear Concentration Locks";
	public static final String clearLockConcentrationHotKey$ = "shortcut+shift+L";
	public static final String adjustTransfLocksAddLockActionName$ = "Lock Cluster Position<->>Lock Cluster Positions";
	public static final String lockTransformHotKey$ = "shortcut+K";
	public static final String clearTransfLocks$ = "Clear Cluster Position Lock<->>Clear Cluster Position Locks";
	public static final String clearLockTransformHotKey$ = "shortcut+shift+K";
	public static final String clearTransforms$ = "Clear Transform<->>Clear Transforms";
	public static final String clearConcentrations$ = "Clear Concentration<->>Clear Concentrations";
	public static final String adjustConcScaleActionName$ = "Scale Concentrations...";
	/**
	 * A text with no slots, so printf returns it as it is, with or without arguments.
	 */
	public static final String scaleFactorPrompt$ = "Factor to scale the unlocked concentrations by:";
	public static final String adjustConcMaximumActionName$ = "Adjust Concentration Maximum";
	public static final String clearFitClearSelectedActionName$ = "Clear Fit";
	public static final String resetCompoundActionName$ = "Reset Compound";
	public static final String resetCompoundActionHotkey$ = "shortcut+shift+R";

	// Fitting
	public static final String snapOnSumLine$ = "Snap Compound on Sum Line<->>Snap Compounds on Sum Line";
	public static final String snapOnSubtractionLine$ = "Snap Compound on Subtraction Line<->>Snap Compounds on Subtraction Line";
	public static final String snapSelectedClustersOnSumLine$ = "Snap Cluster on Sum Line<->>Snap Clusters on Sum Line";
	public static final String snapSelectedClustersOnSubLine$ = "Snap Cluster on Subtraction Line<->>Snap Clusters on Subtraction Line";
	public static final String autofitMenuName$ = "Autofit";
	public static final String autofitLegacyHotKey$ = "shortcut+shift+A";
	public static final String fitConcentrationsMenuName$ = "Fit Concentrations...";
	public static final String autofitSelectedHotKey$ = "shortcut+shift+C";
	public static final String fitConcentrationsNoGUIMenuName$ = "Fit Concentrations (Quick)";
	public static final String autofitQuickSelectedHotKey$ = "shortcut+shift+Q";
	public static final String proposepH$ = "Propose pH";
	public static final String regenerateSumLineActionName$ = "Regenerate Sum Line";
	public static final String calculateMatchFactors$ = "Calculate Match Factors";
	public static final String calculateConcConfInterval$ = "Calculate Concentration Confidence Interval";

	// Batch actions
	public static final String batchLegacyAutoFitActionName$ = "Batch Legacy Autofit...";
	public static final String batchAutoFitActionName$ = "Batch Autofit...";
	public static final String batchEditActionName$ = "Batch Edit...";
	public static final String batchImportProfileActionName$ = "Batch Profile Import...";
	public static final String batchLinearFitActionName$ = "Batch Concentration Fitting...";
	public static final String batchSnapCompoundActionName$ = "Batch Compound Snapping...";
	public static final String batchSnapSelectedCompoundsActionName$ = "Batch Snap Selected Compound...<->>Batch Snap Selected Compounds...";
	public static final String batchSnapSelectedClustersActionName$ = "Batch Snap Selected Cluster...<->>Batch Snap Selected Clusters...";
	public static final String batchLockSelectedClustersActionName$ = "Batch Lock Selected Cluster...<->>Batch Lock Selected Clusters...";
	public static final String batchUnlockSelectedClustersActionName$ = "Batch Unlock Selected Cluster...<->>Batch Unlock Selected Clusters...";
	public static final String batchLockSelectedCompoundsActionName$ = "Batch Lock Selected Compound Concentration...<->>Batch Lock Selected Compound Concentrations...";
	public static final String batchUnLockSelectedCompoundsActionName$ = "Batch Unlock Selected Compound Concentration...<->>Batch Unlock Selected Compound Concentrations...";
	public static final String batchAlignActionName$ = "Batch Spectral Alignment...";

	// Batch progress and results
	public static final String batchAutoFitDelayDialogText$ = "Autofitting ...<->>Autofitting %d of %d spectra";
	public static final String batchLinearFitDelayDialogText$ = "Fitting concentrations ...<->>Fitting concentrations for %d of %d spectra";
	public static final String batchLockSelectedCompoundsDialogText$ = "Locking concentrations ...<->>Locking concentrations in %d of %d spectra";
	public static final String batchUnLockSelectedCompoundsDialogText$ = "Unlocking concentrations ...<->>Unlocking concentrations in %d of %d spectra";
	public static final String batchLockSelectedClustersDialogText$ = "Locking cluster positions ...<->>Locking cluster positions in %d of %d spectra";
	public static final String batchUnlockSelectedClustersDialogText$ = "Unlocking cluster positions ...<->>Unlocking cluster positions in %d of %d spectra";
	public static final String batchCompoundSnappingDelayDialogText$ = "Snapping compounds ...<->>Snapping compounds in %d of %d spectra";
	public static final String batchSpectralAlignmentDelayDialogText$ = "Aligning spectra ...<->>Aligning %d of %d spectra";
	public static final String batchEditDelayDialogText$ = "Editing profiles ...<->>Editing the profiles of %d of %d spectra";
	public static final String batchImportDialogText$ = "Importing profiles ...<->>Importing the profile into %d of %d spectra";
	public static final String batchAutoFitFinishedDialogTitle$ = "Batch Autofit";
	/**
	 * The singular form spells out "one" and takes no number; only the plural form uses the two
	 * counts.
	 */
	public static final String batchAutoFitFinishedDialogCompletedText$ = "Finished autofitting one file.<->>Finished autofitting %d of %d files.";
	public static final String batchLinearFitFinishedDialogTitle$ = "Batch Concentration Fitting";
	public static final String batchLinearFitFinishedDialogCompletedText$ = "Finished fitting the concentrations in one file.<->>Finished fitting the concentrations in %d of %d files.";
	public static final String batchCompoundSnappingFinishedDialogTitle$ = "Batch Compound Snapping";
	public static final String batchCompoundSnapFinishedDialogCompletedText$ = "Finished snapping compounds in one file.<->>Finished snapping compounds in %d of %d files.";
	public static final String batchAlignmentFinishedDialogTitle$ = "Batch Spectral Alignment";
	public static final String batchAlignmentFinishedDialogCompletedText$ = "Finished aligning one file.<->>Finished aligning %d of %d files.";
	/**
	 * A single form: singular and plural both return it whole, and its %s takes the compound's
	 * name.
	 */
	public static final String batchAlignFinishedDialogFailedText$ = "Spectra that do not hold the compound %s were not aligned.";
	public static final String batchEditFinishedDialogTitle$ = "Batch Edit";
	public static final String batchEditFinishedDialogCompletedText$ = "Finished editing the profile of one file.<->>Finished editing the profiles of %d of %d files.";
	/**
	 * Both forms carry a %d, so the count must be passed whichever form pluralize picks.
	 */
	public static final String batchEditFinishedDialogSkippedText$ = "%d file was skipped.<->>%d files were skipped.";
	public static final String batchEditFinishedDialogFailedText$ = "These files could not be processed:";
	/**
	 * Its %d takes the number of entries left over, as in "... and 4 more".
	 */
	public static final String batchEditFinishedDialogFailedMoreText$ = "... and %d more";
	public static final String batchProfileImportFinishedDialogTitle$ = "Batch Profile Import";
	public static final String batchImportProfileFinishedDialogCompletedText$ = "Finished importing the profile into one file.<->>Finished importing the profile into %d of %d files.";
	public static final String batchNoFileProcessed$ = "No file was processed.";
	public static final String exportPDataDateOutput$ = "Date";

	// Batch wizards
	public static final String batchCompoundSnapWizardTitle$ = "Batch Compound Snapping";
	public static final String batchAutoFitWiz1Summary$ = "Snap the profiled compounds of the chosen spectra onto their sum or subtraction lines.";
	public static final String batchAutoFitWiz1SomeCNXChosenMsg$ = "One .cnx file chosen.<->>%d .cnx files chosen.";
	/**
	 * Both forms start with %d. printf(singular, 1) gives "1 file cannot be written."
	 */
	public static final String batchWritePermissionIssuesText$ = "%d file cannot be written.<->>%d files cannot be written.";
	public static final String batchStepComplete$ = "Complete";
	public static final String errorLabel$ = "Error";
	public static final String fileNoLongerExistsError$ = "The file no longer exists.";
	public static final String noReadPermissionError$ = "The file cannot be read.";
	public static final String noProfiledCompoundsInFileError$ = "The file holds no profiled compounds.";
	public static final String novalidClusterOverwriteFoundInFileError$ = "The file holds no valid cluster transform.";
	public static final String batchNoSpecifiedSpectrumError$ = "Choose a profiled spectrum.";
	/**
	 * Both forms take a %d count followed by a %s text, in that order. A %d given a String throws
	 * IllegalFormatConversionException.
	 */
	public static final String transformMapCreationMissingCompounds$ = "%d compound is missing from the source: %s<->>%d compounds are missing from the source: %s";
	public static final String batchEditMissingCompoundsTitle$ = "Missing Compound<->>Missing Compounds";
	public static final String batchEditWiz1SourceChooserTitleText$ = "Choose a Profiled Spectrum";
	public static final String batchEditWiz2ReadingProfiledDelayMsg$ = "Reading the profiled spectrum ...";
	public static final String batchEditWiz6Title$ = "Autofit Configuration";
	public static final String batchEditWiz6NoConfigFile$ = "No configuration";
	public static final String batchEditWiz6FromSpectrum$ = "From a profiled spectrum";
	public static final String batchEditWiz6ConfigFile$ = "From a configuration file";
	public static final String batchEditWiz6CNoFileSel$ = "Choose a file.";
	public static final String batchEditWiz6DDescriptionLabel$ = "Description";
	public static final String batchEditWiz6AutoDescription$ = "Each compound is fitted within the maximum transform window around its library position.";
	public static final String batchEditWiz6FromProfileDescription$ = "The transforms of the chosen profiled spectrum are the starting positions of the fit.";
	public static final String batchEditWiz6CustomCalibrationDescription$ = "The cluster transforms of the configuration file are the starting positions of the fit.";
	public static final String batchEditWiz6MaxTransformWindowLabel1$ = "Maximum transform window:";
	public static final String batchEditWiz6MaxTransformWindowLabel2$ = "ppm";
	public static final String batchEditWiz5Summary$ = "Summary";
	/**
	 * Keeps the [bold|...] markup as it is. Its %s takes one of the action phrases below, for
	 * example "[bold|Finish] will snap all the profiled compounds."
	 */
	public static final String batchEditWiz5ActionDescTxt$ = "[bold|Finish] will %s.";
	public static final String batchEditWiz5AllTxt$ = "all";
	public static final String batchEditWiz5FitDescTxt$ = "fit the concentration of one profiled compound<->>fit the concentrations of %d profiled compounds";
	public static final String batchEditWiz5FitDescTxt2$ = "fit the concentrations of all profiled compounds";
	public static final String batchEditWiz5FitDescTxt3$ = "autofit all the profiled compounds";
	public static final String batchSnapWiz5FitDescTxt$ = "snap all the profiled compounds";
	public static final String batchSnapWiz5FitDescTxt2$ = "snap one profiled compound<->>snap %d profiled compounds";
	public static final String batchSnapWiz5SelClustersDescTxt1$ = "snap one cluster<->>snap %d clusters";
	public static final String batchSnapWiz5SelClustersDescTxt2$ = "of one compound<->>of %d compounds";
	public static final String batchEditWiz5StarDescTxt$ = "star one profiled compound<->>star %d profiled compounds";
	public static final String batchEditWiz5StarDescTxt2$ = "star all the profiled compounds";
	public static final String batchEditWiz5ConcLockDescTxt$ = "lock the concentration of one profiled compound<->>lock the concentrations of %d profiled compounds";
	public static final String batchEditWiz5ConcLockDescTxt2$ = "lock the concentrations of all the profiled compounds";
	public static final String batchEditWiz5ConcUnLockDescTxt$ = "unlock the concentration of one profiled compound<->>unlock the concentrations of %d profiled compounds";
	public static final String batchEditWiz5TransfLockDescTxt$ = "lock the position of one cluster<->>lock the positions of %d clusters";
	public static final String batchEditWiz5TransfUnLockDescTxt$ = "unlock the position of one cluster<->>unlock the positions of %d clusters";
	public static final String batchEditWiz5PinDescTxt$ = "pin one profiled compound<->>pin %d profiled compounds";
	public static final String batchEditWiz5PinDescTxt2$ = "pin all the profiled compounds";
	public static final String batchEditWiz5ColorDescTxt$ = "color one profiled compound<->>color %d profiled compounds";
	public static final String batchEditWiz5ColorDescTxt2$ = "color all the profiled compounds";
	/**
	 * The slots are %s rather than %d, so any object is accepted and printed through its toString.
	 * The singular form has one slot and the plural three: factor, count, then the singular's
	 * sense repeated with a count.
	 */
	public static final String batchEditWiz5ScaleDescTxt$ = "scale by %s the concentration of one profiled compound<->>scale by %s the concentrations of %s profiled compounds";
	/**
	 * The first %s takes what is cleared, such as the fits or stars words below. The plural form
	 * adds a second %s for the count.
	 */
	public static final String batchEditWiz5ClearDescTxt$ = "clear the %s of one profiled compound<->>clear the %s of %s profiled compounds";
	public static final String batchEditWiz5ClearAndTxt$ = "and";
	public static final String batchEditWiz5ClearFitsTxt$ = "fits";
	public static final String batchEditWiz5ClearStarsTxt$ = "stars";
	public static final String batchEditWiz5ClearConcLocksTxt$ = "concentration locks";
	public static final String batchEditWiz5ClearTransfLocksTxt$ = "transform locks";
	public static final String batchEditWiz5ClearPinsTxt$ = "pins";
	public static final String batchEditWiz5ClearColorsTxt$ = "colors";
	/**
	 * The singular form's %2$s skips the first argument, so both forms take (count, profile name).
	 * printf(singular, 1, "Serum") gives "import one compound of the profile Serum".
	 */
	public static final String batchEditWiz5ProfileDesc$ = "import one compound of the profile %2$s<->>import %d compounds of the profile %s";
	/**
	 * Pick the form by the count, then pass that count: pluralize(t, false) followed by
	 * printf(..., 1) gives "It works on 1 file."
	 */
	public static final String batchEditWiz5FilesDescTxt$ = "It works on %d file.<->>It works on %d files.";
	public static final String batchEditWiz5FinishDescTxt$ = "Click [bold|Finish] to start.";
	/**
	 * Here the two forms differ in meaning, not in number: pluralize's false picks "kept" and its
	 * true picks "overwritten".
	 */
	public static final String batchEditClobberFitsDescTxt$ = "Existing fits are kept.<->>Existing fits are overwritten.";
	public static final String batchEditFitWarning1$ = "The other compounds keep their concentrations.";
	public static final String batchEditFitWarning2$ = "Locked concentrations are not changed.";
	public static final String batchSnapFitWarning1$ = "The other compounds keep their positions.";
	public static final String batchSnapFitWarning2$ = "Locked cluster positions are not changed.";
	public static final String batchImportProfileWarn1$ = "Compounds a spectrum already profiles are replaced by the imported ones.";
	public static final String batchImportProfileWarn2$ = "Locked compounds are replaced too.";
	/**
	 * The whole sentence sits inside the bold markup.
	 */
	public static final String batchEditBackupWarning$ = "[bold|The files are changed in place: keep a backup.]";

	private Messages()
	{
	}

	/**
	 * @return	the singular form of a "singular<->>plural" text (the text itself if it has one form)
	 */
	public static String singular(String text)
	{
		// indexOf finds the first marker only. For "A<->>B" it returns 1, so singular is "A"; with
		// no marker it returns -1 and the whole text comes back.
		int split = text.indexOf(SPLIT);

		return split < 0? text: text.substring(0, split);
	}

	/**
	 * @return	the plural form of a "singular<->>plural" text (the text itself if it has one form)
	 */
	public static String plural(String text)
	{
		int split = text.indexOf(SPLIT);

		// For "A<->>B" this starts at 1 + 4 = 5 and gives "B". If a second marker were present, it
		// would stay in the plural part.
		return split < 0? text: text.substring(split + SPLIT.length());
	}

	public static String pluralize(String text, boolean isPlural)
	{
		// The boolean picks the form only; slots are filled later by printf.
		return isPlural? plural(text): singular(text);
	}

	/**
	 * String.format, except that a template given no arguments is returned unchanged.
	 */
	public static String printf(String template, Object... args)
	{
		// A null array or no arguments returns the template as it is, even if it has slots. Given
		// arguments, String.format throws when a slot has no argument: "%d of %d" with one
		// argument raises MissingFormatArgumentException. A literal % must then be written as %%.
		return args == null || args.length == 0? template: String.format(template, args);
	}
}
