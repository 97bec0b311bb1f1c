package bratenia.ccma.core.ui.markup;

import java.util.List;

import javafx.scene.Node;

/**
 * Turns marked-up text ("[bold|…]", "[i|…]", "[*|…]", "[url| label]") into Text nodes.
 */
public final class Markup
{
    private Markup()
    {
    }

    public static List<Node> parse(String text)
    {
        throw new UnsupportedOperationException("[batch-edit]");
    }
}
