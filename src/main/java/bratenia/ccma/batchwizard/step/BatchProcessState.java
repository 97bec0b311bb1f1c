package bratenia.ccma.batchwizard.step;

import bratenia.ccma.core.data.event.StateListener;
import bratenia.ccma.core.shared.baseline.BaselineCorrection;
import bratenia.utils.threads.FxUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The choices of the batch-process wizard; listeners hear of changes on the FX thread.
 * The wizard always phases and corrects the baseline: its options are fixed.
 */
public class BatchProcessState
{
	/**
	 * Each listener is registered for one change only and hears of nothing else.
	 */
	public enum Change
	{
		PROCESSING_STEPS, ZERO_PHASE_ONLY_, AUTO_SPLINE_BC
	}

	public enum Option
	{
		AUTO_PHASE, AUTO_BASELINE
	}

	/**
	 * One change per listener: adding a listener again replaces its change. Listeners are called
	 * in the order they were first added.
	 */
	private final Map<StateListener, Change> listeners = new LinkedHashMap<>();
	/**
	 * Volatile, so a read on any thread sees the last value set.
	 */
	private volatile boolean zeroPhaseOnly;
	private volatile BaselineCorrection.Settings baselineSettings;

	/** Does not call the listener now. */
	public void addListener (final StateListener listener, final Change change)
	{
		listeners.put(listener, change);
	}

	public void removeListener (final StateListener listener)
	{
		listeners.remove(listener);
	}

	public Set<Option> getOptions ()
	{
		// Always returns both options, in a new set each call.
		return EnumSet.allOf(Option.class);
	}

	public boolean isZeroPhaseOnly ()
	{
		return zeroPhaseOnly;
	}

	public void setZeroPhaseOnly (final boolean zeroOnly)
	{
		zeroPhaseOnly = zeroOnly;
		// The value is stored before the listeners run, so they read the new value.
		fire(Change.ZERO_PHASE_ONLY_);
	}

	public BaselineCorrection.Settings getBaselineSettings ()
	{
		return baselineSettings;
	}

	public void setBaselineSettings (final BaselineCorrection.Settings settings)
	{
		// Tells no listener: the baseline page sets its controls from the state only on AUTO_SPLINE_BC,
		// and doing so would rebuild the settings from them, dropping an imported baseline's breakpoints.
		baselineSettings = settings;
	}

	private void fire (final Change change)
	{
		FxUtils.runAndWait(() ->
		{
			// Iterates over a copy, so a listener may add or remove listeners while being
			// notified.
			for ( Map.Entry<StateListener, Change> entry : new ArrayList<>(listeners.entrySet()) )
				if ( entry.getValue() == change )
					entry.getKey().stateChanged(change);
		});
	}
}
