/*
 * Names the JavaFX handler type for action events, as a functional interface.
 */
package bratenia.ccma.core.ui.control.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

@FunctionalInterface
public interface ActionHandler extends EventHandler<ActionEvent>
{
}
