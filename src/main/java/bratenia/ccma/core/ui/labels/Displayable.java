package bratenia.ccma.core.ui.labels;

/**
 * Something with a name to show to the user.
 */
public interface Displayable
{
	/**
	 * The text shown for this item, as in lists and menus.
	 */
	String getDisplayName();
}
