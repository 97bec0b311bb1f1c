package bratenia.ccma.common.ui.actions.core;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;

/**
 * A menu and toolbar action: a label, an icon, a key combination, an enabled state and a handler.
 * Menu items and buttons made from it follow its label and enabled state.
 */
public final class ProfilerAction
{
	private final StringProperty text = new SimpleStringProperty("");
	private final BooleanProperty enabled = new SimpleBooleanProperty(true);
	private final String icon;
	private final Node graphic;
	private final KeyCombination accelerator;
	private final EventHandler<ActionEvent> handler;

	ProfilerAction(String name, String icon, Node graphic, KeyCombination accelerator, EventHandler<ActionEvent> handler)
	{
		this.icon = icon;
		this.graphic = graphic;
		this.accelerator = accelerator;
		this.handler = handler;
		// A null name gives an empty text, and a "<->>" name keeps its singular part.
		text.set(name == null? "": singular(name));
	}

	public StringProperty textProperty()
	{
		return text;
	}

	public String getText()
	{
		return text.get();
	}

	/**
	 * A text in the "singular<->>plural" form shows its singular part.
	 */
	public void setText(String newText)
	{
		// May be called from any thread. Off the FX thread the change is posted, so getText right
		// after can still return the old text.
		onFxThread(() -> text.set(singular(newText)));
	}

	public BooleanProperty enabledProperty()
	{
		return enabled;
	}

	public boolean isEnabled()
	{
		return enabled.get();
	}

	public void setEnabled(boolean isEnabled)
	{
		// Same threading as setText; off the FX thread isEnabled may briefly return the old state.
		onFxThread(() -> enabled.set(isEnabled));
	}

	public String getIcon()
	{
		return icon;
	}

	public KeyCombination getAccelerator()
	{
		return accelerator;
	}

	public boolean hasHandler()
	{
		return handler != null;
	}

	/**
	 * Runs the handler, if there is one and the action is enabled. FX thread.
	 */
	public void fire()
	{
		// A disabled action ignores fire, whether it comes from a control or a direct call.
		if (handler != null && isEnabled())
		{
			handler.handle(new ActionEvent());
		}
	}

	public MenuItem createMenuItem()
	{
		MenuItem item = new MenuItem();
		// Bound, so later setText and setEnabled calls update every item made from this action.
		item.textProperty().bind(text);
		item.disableProperty().bind(enabled.not());
		item.setAccelerator(accelerator);
		item.setGraphic(createGraphic());
		item.setOnAction(e -> fire());
		return item;
	}

	public Button createButton()
	{
		Button button = new Button();
		// The button shows only the graphic; the text goes to its tooltip.
		button.setGraphic(createGraphic());
		Tooltip tooltip = new Tooltip();
		tooltip.textProperty().bind(text);
		button.setTooltip(tooltip);
		button.disableProperty().bind(enabled.not());
		button.setOnAction(e -> fire());
		return button;
	}

	private Node createGraphic()
	{
		// A resource icon is preferred and gives a new ImageView per control. A missing resource
		// falls back to the shared graphic.
		if (icon != null && getClass().getResource(icon) != null)
		{
			return new ImageView(new Image(getClass().getResource(icon).toExternalForm()));
		}

		// A Node has one parent, so the shared graphic goes to one control only.
		return graphic != null && graphic.getParent() == null? graphic: null;
	}

	private static String singular(String value)
	{
		// Example: "Lock Compound<->>Lock Compounds" gives "Lock Compound". A text without the
		// marker is unchanged, and null stays null.
		int split = value == null? -1: value.indexOf("<->>");

		return split < 0? value: value.substring(0, split);
	}

	private static void onFxThread(Runnable change)
	{
		if (Platform.isFxApplicationThread())
		{
			// Runs at once on the FX thread; from any other thread it is posted for later.
			change.run();
		}
		else
		{
			Platform.runLater(change);
		}
	}
}
