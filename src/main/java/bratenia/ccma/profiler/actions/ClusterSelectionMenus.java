package bratenia.ccma.profiler.actions;

import bratenia.ccma.common.UiStrings;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.input.KeyCombination;

/**
 * The label, graphic and key of the clusters selection menu. The label is shared by every window
 * and names the last selection the user configured (see ClusterSelection).
 */
public final class ClusterSelectionMenus
{
	/**
	 * Static, so one label serves every window and setText renames the menu in all of them at
	 * once. JavaFX properties are not thread-safe, so set it on the FX thread.
	 */
	private static final StringProperty text = new SimpleStringProperty(UiStrings.selectClustersMenuName$);

	private ClusterSelectionMenus()
	{
	}

	public static String name()
	{
		return text.get();
	}

	public static Node graphic()
	{
		return null;
	}

	public static KeyCombination accelerator()
	{
		// The shift keeps this apart from the compounds selection key, shortcut+M.
		return KeyCombination.valueOf("shortcut+shift+M");
	}

	public static ObservableValue<String> textProperty()
	{
		return text;
	}

	/**
	 * Names the selection the menu action runs next.
	 */
	public static void setText(String label)
	{
		text.set(label);
	}
}
