package bratenia.ccma.core.ui.controls;

import bratenia.ccma.core.ui.control.AppTooltip;

/**
 * A help text shown as a tooltip.
 */
public class HelpTooltip extends AppTooltip
{
	/**
	 * Wraps at 400 pixels wide, as AppTooltip does.
	 */
	public HelpTooltip (final String text)
	{
		super(text);
	}
}
