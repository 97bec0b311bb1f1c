package bratenia.ccma.batch;

import bratenia.ccma.batch.wizard.DescriptionStep;
import bratenia.ccma.batchwizard.step.BatchProcessState;
import bratenia.ccma.batchwizard.step.BatchWizardModel;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.model.spectrum.baseline.SplineDefaults;
import bratenia.ccma.core.ui.control.context.DialogOwner;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.dialogs.progress.BatchActionTracker;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.jobs.JobQueue;
import bratenia.utils.log.AppLog;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.stage.Window;

/**
 * The batch-process wizard: files, phase correction and baseline correction. Finish phases each
 * chosen file automatically, corrects its baseline and saves it.
 */
public class BatchWizard extends Wizard
{
	/** Off the FX thread; the pages are made on it. */
	public BatchWizard (final ProfilerState state, final Window owner)
	{
		super(new BatchWizardModel(), Messages.batchProcessWizTitle$, false, owner);
		// The steps are added through the job queue after the super constructor, the description
		// page first.
		JobQueue.enqueue(() ->
		{
			addStep(new DescriptionStep(state, this, Messages.batchProcessWizFilesSummary$));
			((BatchWizardModel) getModel()).addSteps(this);
		});
	}

	public Window getStage ()
	{
		return getWindow();
	}

	public DialogOwner getDialogParent ()
	{
		return this::getWindow;
	}

	/** Shows the wizard; on Finish processes the chosen files and reports how many were saved. Off the FX thread. */
	public static void run (final ProfilerState profilerState, final Window owner)
	{
		// Null after Cancel: nothing is processed and nothing is reported.
		BatchWizardModel model = (BatchWizardModel) new BatchWizard(profilerState, owner).getWizardModel();
		if ( model == null )
			return;
		BatchProcessState state = model.getState();
		// A fixed list in the chosen order, so the progress fraction i/n stays consistent.
		List<Path> files = List.copyOf(model.getSpectrumPaths());
		BatchActionTracker tracker = BatchActionTracker.open(Messages.batchProcessWizProgress$, owner, BatchActionTracker.ButtonMode.STOP, true);
		int done = 0;
		// Stop is checked before each file, so a file already started is finished.
		for ( int i = 0; i < files.size() && !tracker.getCancelToken().isCancelled(); i++ )
		{
			// The progress before file i: 0.5 before the third of four files.
			tracker.getProgressTarget().setProgress(i / (double) files.size());
			try
			{
				CnxDocument content = CnxFiles.read(files.get(i));
				SpectrumDocument document = new SpectrumDocument(content);
				Spectrum spectrum = document.getSpectrum();
				double[] phase = autoPhase(spectrum.getRawReal(), spectrum.getRawImaginary(), state.isZeroPhaseOnly());
				spectrum.setProcessingParameters(spectrum.getProcessingParameters().withPhase(phase[0], phase[1]));
				document.setBaseline(SplineDefaults.createBaseline(state.getBaselineSettings(), document));
				// Only files that write accepts are counted. A RuntimeException is logged and
				// skips to the next file, while the report still gives the full file total.
				done += CnxFiles.write(files.get(i), content) ? 1 : 0;
			}
			catch ( RuntimeException e )
			{
				AppLog.error("cannot process " + files.get(i), e);
			}
		}
		tracker.close();
		Dialogs.showMessage(owner, Messages.printf(Messages.batchProcessWizDone$, done, files.size()), Messages.batchProcessWizTitle$, Dialogs.INFORMATION, true);
	}

	/**
	 * The zero- (and unless zeroOnly first-) order phase (degrees) that minimises the entropy of the
	 * real part's first derivative (a grid of zero-order phases, then a compass search with halving
	 * steps), turned by 180 degrees if the peaks of the real part then point down: reach further below
	 * its median (the baseline's level) than above it.
	 */
	static double[] autoPhase (final double[] re, final double[] im, final boolean zeroOnly)
	{
		double[] best = {0, 0};
		// Without an imaginary part a phase only scales the real part: none is best.
		if ( Arrays.stream(im).allMatch(v -> v == 0) )
			return best;
		double cost = entropy(phased(re, im, best));
		// Coarse grid from -90 to 85 degrees in steps of 5 (36 values); only a strictly lower cost
		// moves best. The other half-turn is left to the sign check at the end.
		for ( double p0 = -90; p0 < 90; p0 += 5 )
		{
			double c = entropy(phased(re, im, new double[] {p0, 0}));
			if ( c < cost )
			{
				cost = c;
				best[0] = p0;
			}
		}
		// Steps 8, 4, 2 and so on down to 0.015625. At each step size the search keeps moving
		// while a neighbour lowers the cost.
		for ( double step = 8; step > 0.01; step /= 2 )
			for ( boolean moved = true; moved; )
			{
				moved = false;
				// With zeroOnly only the zero-order phase is searched, so the first-order phase
				// stays 0.
				for ( int d = 0; d < (zeroOnly ? 1 : 2); d++ )
					for ( int sign = -1; sign <= 1; sign += 2 )
					{
						// A clone, so a rejected trial never changes best.
						double[] p = best.clone();
						p[d] += sign * step;
						double c = entropy(phased(re, im, p));
						if ( c < cost )
						{
							cost = c;
							best = p;
							moved = true;
						}
					}
			}
		double[] r = phased(re, im, best);
		Arrays.sort(r);
		// For an even length this is the upper of the two middle values.
		double median = r[r.length / 2];
		// For example, with min -10, median 0 and max 2, 10 > 2, so 180 is added. IEEEremainder
		// keeps the result within [-180, 180], so 355 gives -5.
		best[0] = Math.IEEEremainder(best[0] + (median - r[0] > r[r.length - 1] - median ? 180 : 0), 360);
		return best;
	}

	private static double[] phased (final double[] re, final double[] im, final double[] phase)
	{
		double[] r = new double[re.length];
		for ( int k = 0; k < r.length; k++ )
		{
			// The first-order part grows linearly across the points, from 0 at the first point to
			// almost phase[1] at the last.
			double phi = Math.toRadians(phase[0] + phase[1] * k / r.length);
			// The real part of re + i·im turned by phi.
			r[k] = re[k] * Math.cos(phi) - im[k] * Math.sin(phi);
		}
		return r;
	}

	private static double entropy (final double[] r)
	{
		// The absolute first differences are normalised to sum 1; a flat real part (total 0) gives
		// entropy 0.
		double total = 0;
		for ( int k = 1; k < r.length; k++ )
			total += Math.abs(r[k] - r[k - 1]);
		double entropy = 0;
		for ( int k = 1; k < r.length && total > 0; k++ )
		{
			double q = Math.abs(r[k] - r[k - 1]) / total;
			// q = 0 adds nothing, the limit of q·log q.
			entropy -= q > 0 ? q * Math.log(q) : 0;
		}
		return entropy;
	}
}
