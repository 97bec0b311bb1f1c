package bratenia.ccma.common.ui.actions.core;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyCombination;

/**
 * Builds a ProfilerAction. Every part is optional.
 */
public final class ProfilerActionBuilder
{
	/**
	 * Every part defaults to null. An action built with none has an empty text and no handler, so
	 * hasHandler is false.
	 */
	private String name = null;
	private String icon = null;
	private Node graphic = null;
	private KeyCombination accelerator = null;
	private EventHandler<ActionEvent> handler = null;

	private ProfilerActionBuilder()
	{
	}

	public static ProfilerActionBuilder create()
	{
		return new ProfilerActionBuilder();
	}

	public ProfilerActionBuilder name(String value)
	{
		name = value;
		return this;
	}

	/**
	 * @param path	a class path resource, such as "/graphics/icons/common/24x24/open.png"
	 */
	public ProfilerActionBuilder icon(String path)
	{
		icon = path;
		return this;
	}

	/**
	 * @param keys	a key combination in JavaFX syntax, such as "shortcut+O" or ","; an invalid one is ignored
	 */
	public ProfilerActionBuilder hotKey(String keys)
	{
		try
		{
			// Null or empty keys clear the accelerator.
			accelerator = keys == null || keys.isEmpty()? null: KeyCombination.valueOf(keys);
		}
		catch (IllegalArgumentException e)
		{
			// An invalid key string also clears an accelerator set earlier, even one set by
			// accelerator().
			accelerator = null;
		}

		return this;
	}

	public ProfilerActionBuilder graphic(Node value)
	{
		graphic = value;
		return this;
	}

	public ProfilerActionBuilder accelerator(KeyCombination value)
	{
		// Whichever of hotKey and accelerator is called last wins.
		accelerator = value;
		return this;
	}

	public ProfilerActionBuilder handler(EventHandler<ActionEvent> value)
	{
		handler = value;
		return this;
	}

	public ProfilerAction build()
	{
		// Each build makes a new action. Actions built from one builder share its graphic node,
		// which can show in only one control.
		return new ProfilerAction(name, icon, graphic, accelerator, handler);
	}
}
