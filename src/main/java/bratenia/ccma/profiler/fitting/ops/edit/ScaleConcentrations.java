package bratenia.ccma.profiler.fitting.ops.edit;

import static com.google.common.base.Preconditions.checkArgument;

import bratenia.ccma.profiler.actions.Messages;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.ccma.profiler.fitting.tools.edits.ConcentrationScaling;

import com.google.common.primitives.Doubles;

import javafx.scene.control.TextInputDialog;

/** Asks for a factor and scales the unlocked concentrations of the selected compounds by it. */
public final class ScaleConcentrations extends ProfileEdit
{
	public ScaleConcentrations(ProfilerHost host)
	{
		this(host, null);
	}

	/** @param factor	the factor, or null to ask for one */
	public ScaleConcentrations(ProfilerHost host, Double factor)
	{
		super(host, (profile, compounds) ->
		{
			// A given factor skips the dialog. Its text is parsed below, so both paths share one
			// parse.
			String text = factor != null? factor.toString(): UserIo.show(host, () ->
			{
				// The dialog starts at 1.0, which leaves concentrations unchanged.
				TextInputDialog dialog = new TextInputDialog("1.0");
				dialog.setTitle(Messages.adjustConcScaleActionName$.replace("...", ""));
				dialog.setHeaderText(Messages.scaleFactorPrompt$);
				return dialog;
			});

			// Null means the dialog was cancelled, and nothing changes.
			if (text != null)
			{
				Double value = Doubles.tryParse(text.trim());
				// Text that is not a number throws IllegalArgumentException before any
				// concentration is set.
				checkArgument(value != null, "not a number: %s", text);
				ConcentrationScaling.scale(profile, compounds, value).forEach(profile::setConcentration);
			}
		});
	}
}
