package bratenia.ccma.batchwizard.step;

import bratenia.ccma.core.data.event.StateListener;
import bratenia.ccma.core.shared.baseline.BaselineCorrection;

import java.util.Set;

/**
 * The choices of the batch-process wizard; listeners hear of changes on the FX thread.
 */
public class BatchProcessState
{
	public enum Change
	{
		PROCESSING_STEPS, ZERO_PHASE_ONLY_, AUTO_SPLINE_BC
	}

	public enum Option
	{
		AUTO_PHASE, AUTO_BASELINE
	}

	/** Does not call the listener now. */
	public void addListener (final StateListener listener, final Change change)
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public void removeListener (final StateListener listener)
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public Set<Option> getOptions ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public boolean isZeroPhaseOnly ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public void setZeroPhaseOnly (final boolean zeroOnly)
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public BaselineCorrection.Settings getBaselineSettings ()
	{
		throw new UnsupportedOperationException("[batch-process]");
	}

	public void setBaselineSettings (final BaselineCorrection.Settings settings)
	{
		throw new UnsupportedOperationException("[batch-process]");
	}
}
