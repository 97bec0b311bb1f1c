/*
 * Turns marked-up text into a flat list of nodes in one pass over the characters, keeping a stack
 * of the tags currently open. Each "[tag|" pushes a tag and each matching "]" pops one, and just
 * before either, add flushes the pending run of text with the tags then in force. A run under any
 * tag other than bold, i and * becomes a Hyperlink to that tag. Otherwise it becomes a Text with
 * the default font made bold and/or italic.
 */
package bratenia.ccma.core.ui.markup;

import bratenia.ccma.CcmaApp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Turns marked-up text ("[bold|…]", "[i|…]", "[*|…]", "[url| label]", nested) into Text nodes; a
 * link is a Hyperlink that opens with the host's browser.
 */
public final class Markup
{
    private Markup()
    {
    }

    public static List<Node> parse(String text)
    {
        List<Node> nodes = new ArrayList<>();
        Deque<String> tags = new ArrayDeque<>();
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // bar is the first '|' at or after a '[', and -1 for any other character.
            int bar = c == '[' ? text.indexOf('|', i) : -1;
            // An opener needs a non-empty tag with no brackets or whitespace between '[' and '|';
            // "[bold|Hi]" gives bar 5 and tag "bold", while "[a b|x]" stays literal text.
            if (bar > i + 1 && text.substring(i + 1, bar).matches("[^\\[\\]\\s]+"))
            {
                add(nodes, run, tags);
                tags.push(text.substring(i + 1, bar));
                // Jumping to the bar lets the loop's i++ step past it, so the '|' never lands in
                // the run.
                i = bar;
            }
            else if (c == ']' && !tags.isEmpty())
            {
                add(nodes, run, tags);
                tags.pop();
            }
            else
            {
                run.append(c);
            }
        }
        add(nodes, run, tags);
        return nodes;
    }

    private static void add(List<Node> nodes, StringBuilder run, Deque<String> tags)
    {
        if (run.length() == 0)
        {
            return;
        }
        // ArrayDeque streams from the most recent push, so the innermost non-style tag becomes the
        // link target.
        String link = tags.stream().filter(t -> !t.equals("bold") && !t.equals("i") && !t.equals("*")).findFirst().orElse(null);
        if (link != null)
        {
            Hyperlink hyperlink = new Hyperlink(run.toString());
            hyperlink.setOnAction(e -> CcmaApp.showDocument(link));
            nodes.add(hyperlink);
        }
        else
        {
            Text node = new Text(run.toString());
            Font font = Font.getDefault();
            // "*" counts as both bold and italic; the family and size stay those of the default
            // font.
            node.setFont(Font.font(font.getFamily(), tags.contains("bold") || tags.contains("*") ? FontWeight.BOLD : FontWeight.NORMAL,
                    tags.contains("i") || tags.contains("*") ? FontPosture.ITALIC : FontPosture.REGULAR, font.getSize()));
            nodes.add(node);
        }
        // Clearing the run makes the next run start empty.
        run.setLength(0);
    }
}
