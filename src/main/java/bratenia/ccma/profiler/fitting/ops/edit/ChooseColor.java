/*
 * Colour edit for the selected compounds built on ProfileEdit: it takes the given colour or asks
 * for one, then puts the entries that Colors.color returns for it back into the profile.
 */
package bratenia.ccma.profiler.fitting.ops.edit;

import bratenia.ccma.profiler.actions.Messages;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.ccma.profiler.fitting.tools.edits.Colors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;

public final class ChooseColor extends ProfileEdit
{
	public ChooseColor(ProfilerHost host)
	{
		this(host, null);
	}

	/** @param color	the colour to give, or null to ask for one with a colour picker */
	public ChooseColor(ProfilerHost host, Color color)
	{
		super(host, (profile, compounds) ->
		{
			// The picker's result converter gives null unless OK is pressed, and a null colour
			// leaves the profile untouched.
			Color chosen = color != null? color: UserIo.show(host, ChooseColor::picker);

			if (chosen != null)
			{
				profile.putAll(Colors.color(profile, compounds, chosen));
			}
		});
	}

	private static Dialog<Color> picker()
	{
		ColorPicker picker = new ColorPicker();
		Dialog<Color> dialog = new Dialog<>();
		// The title reuses the action's name with its ellipsis removed.
		dialog.setTitle(Messages.chooseColorActionName$.replace("...", ""));
		dialog.getDialogPane().setContent(picker);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		dialog.setResultConverter(b -> b == ButtonType.OK? picker.getValue(): null);

		return dialog;
	}
}
