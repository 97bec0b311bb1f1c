package bratenia.ccma.app.ui.menu.common;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;

/**
 * A context menu that builds its items each time it is about to show.
 */
public class SettingsMenuBase extends ContextMenu
{
	/**
	 * Fills the items for the anchor. Answers whether there is anything to show.
	 */
	protected boolean populateItems (final Node anchorNode)
	{
		// The base version adds nothing, so it shows only items added beforehand; subclasses fill
		// the items here.
		return !getItems().isEmpty();
	}

	@Override
	public void show (final Node anchor, final Side side, final double dx, final double dy)
	{
		// When populateItems answers false, nothing is shown, so an empty menu never appears.
		if ( populateItems(anchor) )
			super.show(anchor, side, dx, dy);
	}

	@Override
	public void show (final Node anchor, final double screenX, final double screenY)
	{
		if ( populateItems(anchor) )
			super.show(anchor, screenX, screenY);
	}
}
