package bratenia.ccma.core;

import bratenia.utils.threads.FxUtils;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Window;

/**
 * Tells the user that a feature needs a valid licence.
 */
public final class AccessCheck
{
	private AccessCheck()
	{
	}

	public static void showDenied(Window owner)
	{
		FxUtils.runAndWait(() ->
		{
			Alert alert = new Alert(AlertType.WARNING, "This feature needs a valid licence, and none is installed.");
			alert.setTitle("Access denied");
			alert.setHeaderText(null);
			alert.initOwner(owner);
			alert.showAndWait();
		});
	}
}
