/*
 * configure derives the fit settings from the open spectrum and, in the dialog variant, lets the
 * user edit them. run then fits with those settings and either reports the new concentrations or
 * shows the failure. params is set only in configure, so configure has to run before run.
 */
package bratenia.ccma.profiler.fitting.ops.fit;

import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.linearfit.ConcLinearFitParams;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.tools.linearfit.ConcentrationFitter;
import bratenia.ccma.profiler.fitting.tools.linearfit.LegacyAutofitter;
import bratenia.utils.MessageUtils;
import bratenia.utils.range.DoubleRange;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

/**
 * Fits the concentrations of the selected compounds (all profiled ones when none is selected) with
 * ConcLinearFitter, with the settings of ConcLinearFitParams.fromProfilerSettings: shown in a
 * dialog first (create) or not (createNoGui).
 */
public final class ConcentrationFit extends ConfigurableOperation
{
	private final ProfilerHost host;
	private final boolean gui;
	/**
	 * Null until configure runs.
	 */
	private ConcLinearFitParams params;

	private ConcentrationFit(ProfilerHost host, boolean gui)
	{
		this.host = host;
		this.gui = gui;
	}

	public static ConfigurableOperation create(ProfilerHost host)
	{
		return new ConcentrationFit(host, true);
	}

	public static ConfigurableOperation createNoGui(ProfilerHost host)
	{
		return new ConcentrationFit(host, false);
	}

	@Override
	public boolean configure()
	{
		// Without a spectrum no settings can be derived, so the operation stays unconfigured.
		if (host.getState().getSpectrum() == null)
		{
			return false;
		}

		params = ConcLinearFitParams.fromProfilerSettings(host.getState().getSpectrum());
		// Without the dialog the derived settings are used as they stand; with it, the dialog's
		// answer decides.
		return !gui || edit();
	}

	private boolean edit()
	{
		// The regions are shown comma separated, each in DoubleRange's format, and are read back
		// with MessageUtils.parseRanges.
		TextField inclusion = new TextField(format(params.getInclusionRegions()));
		TextField exclusion = new TextField(format(params.getExclusionRegions()));
		TextField resolution = new TextField(String.valueOf(params.getResolutionPts()));
		TextField penalty = new TextField(String.valueOf(params.getPenaltyFactor()));
		CheckBox bounded = new CheckBox("Upper bound from the potential concentration");
		bounded.setSelected(params.isUpperBounded());
		TextField multiplier = new TextField(String.valueOf(params.getPotConcMultiplier()));

		// The empty label belongs to the check box, which carries its own text.
		if (!FitOps.ask(host, "Fit Concentrations", new String[] { "Inclusion regions (ppm)", "Exclusion regions (ppm)", "Resolution (points)",
				"Penalty factor", "", "Potential concentration multiplier" }, inclusion, exclusion, resolution, penalty, bounded, multiplier))
		{
			return false;
		}

		// The number fields are trimmed, then parseInt and parseDouble throw NumberFormatException
		// on text that is not a number; params is replaced only when every field parses, because
		// all the arguments are evaluated before the assignment.
		params = new ConcLinearFitParams(MessageUtils.parseRanges(inclusion.getText()), MessageUtils.parseRanges(exclusion.getText()),
				Integer.parseInt(resolution.getText().trim()), Double.parseDouble(penalty.getText().trim()), bounded.isSelected(),
				Double.parseDouble(multiplier.getText().trim()));
		return true;
	}

	private static String format(DoubleRange[] ranges)
	{
		return Arrays.stream(ranges).map(DoubleRange::format).collect(Collectors.joining(", "));
	}

	@Override
	public void run()
	{
		super.run();
		MetaProfile profile = host.getState().getProfile();
		Spectrum spectrum = host.getState().getSpectrum();
		// A copy of the selection, so the fit works on a fixed set; when it is empty, every
		// compound from FitOps.compounds is fitted instead.
		Set<CompoundId> compounds = new TreeSet<>(host.getState().getSelectedCompounds());

		if (compounds.isEmpty())
		{
			compounds.addAll(FitOps.compounds(host.getState()).keySet());
		}

		// others is the profile without the compounds being fitted, passed in the params alongside
		// the full profile.
		MetaProfile others = new MetaProfile(profile);
		compounds.forEach(others::removeCompound);
		Map<Object, Concentration> result = ConcentrationFitter.fit(compounds, spectrum, new LegacyAutofitter.Params(null, this::isCancelled,
				FitOps.compounds(host.getState()), null, null, others, profile, null), profile, params);

		// A key that is not a CompoundId marks a failed fit, and the value of the first result is
		// shown as the error.
		if (result.keySet().stream().anyMatch(k -> !(k instanceof CompoundId)))
		{
			FitOps.show(host, "Fit Concentrations", "The concentration fit failed (error " + result.values().iterator().next().getValue() + ").");
		}
		else
		{
			FitOps.changed(host, result);
		}
	}
}
