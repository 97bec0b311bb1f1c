/*
 * Holds the Processor's user-visible texts as constants, grouped by the baseline module, the
 * spline settings menu and the batch-process wizard. printf fills the few templates that carry
 * format placeholders.
 */
package bratenia.ccma.processor;

/**
 * Texts of the Processor: the baseline module, the spline settings menu and the batch-process wizard.
 */
public final class Messages
{
	// baseline module
	public static final String baselineTabFindBCButtonText$ = "Find baseline";
	public static final String baselineTabResetButtonText$ = "Reset baseline";
	public static final String baselineTabLine1LabelText$ = "Choose a baseline method and press Find baseline to compute the baseline automatically.";
	public static final String baselineTabLine2LabelText$ = "The settings button sets the breakpoint frequency and the smoothing (lambda) of the spline methods.";
	/**
	 * The %s takes a key name, to be filled through printf.
	 */
	public static final String baselineTabLine3LabelText$ = "Hold %s and click on the spectrum to add or remove breakpoints by hand.";
	/**
	 * The %s key name of the line above, under the name for one platform.
	 */
	public static final String baselineTabLine3OSXKeyText$ = "Command";
	/**
	 * The %s key name of the line above, under the name for the other platforms.
	 */
	public static final String baselineTabLine3KeyText$ = "Ctrl";
	public static final String baselineTabLine4LabelText$ = "Last baseline reuses the breakpoints of the baseline used last; From file loads the baseline of another spectrum.";
	public static final String baselineTabLine5LabelText$ = "Press Reset baseline to go back to the stored baseline.";
	public static final String baselineTabAutoBaselineGroupTitle$ = "Automatic baseline";
	public static final String baselineTabLinearStatusText$ = "Linear baseline applied";
	public static final String baselineTabSplineStatusText$ = "Spline baseline applied";
	public static final String baselineTabAutoDelayDialogText$ = "Computing the baseline...";
	public static final String bcTypeToolTipTitle$ = "Baseline correction method";
	public static final String bcSettingToolTipTitle$ = "Settings of the baseline method";
	public static final String baselineLoadingToolTip$ = "Load the baseline of a spectrum file";
	/**
	 * Warning text, shown with the title below it.
	 */
	public static final String baselineDNDSingleOnlyWarning$ = "Drop a single spectrum file to load its baseline.";
	public static final String baselineDNDSingleTitle$ = "One file only";
	public static final String baselineImportChooserTitle$ = "Import baseline";
	public static final String baselineLoadingDelayDialogTitle$ = "Loading the baseline...";
	public static final String baselineLoadedStatusMessage$ = "Baseline loaded";
	/**
	 * Texts come in pairs, a message followed by its title; this pair and the next two share that
	 * order.
	 */
	public static final String severalBaselinesFound$ = "The file holds several baselines; the first one was used.";
	public static final String severalBaselinesTitle$ = "Several baselines";
	public static final String noBaselineFound$ = "The file holds no baseline.";
	public static final String noBaseLineTitle$ = "No baseline";
	public static final String incompatibleBaselineFound$ = "The baseline does not fit the open spectrum.";
	public static final String incompatibleBaselineTitle$ = "Incompatible baseline";

	// spline settings menu
	public static final String bcSettingsWhitLambdaLabel$ = "Smoothing (lambda)";
	/**
	 * Label of the breakpoint frequency choice, whose items follow from Low to Extreme.
	 */
	public static final String bcSettingsBreakpointFreqLabel$ = "Breakpoint frequency";
	public static final String bcSettingsBreakpointFreqLowItemTxt$ = "Low";
	public static final String bcSettingsBreakpointFreqNormalItemTxt$ = "Normal";
	public static final String bcSettingsBreakpointFreqHighItemTxt$ = "High";
	public static final String bcSettingsBreakpointFreqVhighItemTxt$ = "Very high";
	public static final String bcSettingsBreakpointFreqExtremeItemTxt$ = "Extreme";
	/**
	 * Divider text for the loaded breakpoints, above the Custom item.
	 */
	public static final String bcSettingsCustomBPDividerTxt$ = "Loaded breakpoints";
	// must read "Custom": the baseline panel keeps this item enabled during a selection by its text
	public static final String bcSettingsBreakpointFreqCustomItemTxt$ = "Custom";
	/**
	 * Labels of the smoothing slider, from Low to High.
	 */
	public static final String bcSettingsWhitLambdaSliderLowTxt$ = "Low";
	public static final String bcSettingsWhitLambdaSliderNormalTxt$ = "Normal";
	public static final String bcSettingsWhitLambdaSliderHighTxt$ = "High";

	// batch-process wizard
	public static final String batchProcessWizApSummary$ = "Phase correction";
	public static final String batchProcessWizApDescription$ = "Choose the automatic phase correction applied to each spectrum.";
	public static final String batchProcessWizApDualChoice$ = "Use both zero and first order phase correction";
	public static final String batchProcessWizApZeroOnlyChoice$ = "Use only zero order phase correction";
	public static final String batchProcessWizBcSummary$ = "Baseline correction";
	public static final String batchProcessWizBcDescription$ = "Choose the baseline correction applied to each spectrum.";
	/**
	 * Menu and item that open the batch wizard.
	 */
	public static final String batchProcessMenu$ = "Batch";
	public static final String batchProcessMenuItem$ = "Batch Process...";
	public static final String batchProcessWizTitle$ = "Batch Process";
	public static final String batchProcessWizFilesSummary$ = "Choose the spectra to phase, baseline correct and save";
	public static final String batchProcessWizProgress$ = "Processing the spectra...";
	/**
	 * Two %d placeholders: the count of files done, then the total.
	 */
	public static final String batchProcessWizDone$ = "Phased, baseline corrected and saved %d of %d files.";

	/**
	 * Private constructor: the class is used only through its static members.
	 */
	private Messages()
	{
	}

	/** String.format, but a template given no arguments comes back unchanged. */
	public static String printf(final String template, final Object... args)
	{
		// Without arguments a template comes back as written, so "%d" or "%%" stay literally; with
		// too few arguments String.format throws.
		return args == null || args.length == 0 ? template : String.format(template, args);
	}
}
