package bratenia.ccma.processor;

import bratenia.ccma.core.ui.controls.state.ModelState;

/**
 * The Processor's model state, also the owner of its dialogs.
 */
public interface ModelContext extends ModelState
{
}
