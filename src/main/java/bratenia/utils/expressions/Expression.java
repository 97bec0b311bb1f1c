/*
 * Parses a formula once into a tree of lambda nodes by recursive descent, then evaluates that tree
 * against any number of variable maps. Precedence rises from sum to product to unary sign to power
 * to primary; + - * / group to the left, while ^ takes the unary expression on its right, so 2^3^2
 * is 2^9 = 512 and -2^2 is -4. The pos field is moved only while the constructor parses. Unknown
 * variables are reported only when evaluated, not when parsed.
 */
package bratenia.utils.expressions;

import java.util.Map;

/**
 * A parsed arithmetic formula: numbers, named variables (such as pphz, ppsw), + - * / ^ and
 * parentheses. Parsed once by recursive descent; evaluated against a map of variable values.
 */
public final class Expression
{
    private interface Node
    {
        double eval(Map<String, Double> vars);
    }

    private final String text;
    private final Node root;
    /**
     * Index in the trimmed text of the next unread character, advanced by accept and parsePrimary.
     */
    private int pos;

    public Expression(String text)
    {
        if (text == null || text.isBlank())
        {
            throw new ExpressionException("empty expression");
        }
        // The trimmed text is what pos indexes and what error messages quote.
        this.text = text.trim();
        this.root = parseSum();
        skipSpaces();
        // Text left after a complete sum is an error: "2 3" stops after 2 and fails on the '3'.
        if (pos < this.text.length())
        {
            throw error("unexpected '" + this.text.charAt(pos) + "'");
        }
    }

    public static Expression parse(String text)
    {
        return new Expression(text);
    }

    public double evaluate(Map<String, Double> variables) throws ExpressionException
    {
        // A null map becomes an empty map, so any variable then fails with an ExpressionException.
        return root.eval(variables == null ? Map.of() : variables);
    }

    private Node parseSum()
    {
        Node left = parseProduct();
        while (true)
        {
            // The current left node is copied into an effectively final local for the lambda; each
            // pass wraps the previous node, so "8-2-1" becomes (8-2)-1 = 5.
            Node l = left;
            if (accept('+'))
            {
                Node r = parseProduct();
                left = v -> l.eval(v) + r.eval(v);
            }
            else if (accept('-'))
            {
                Node r = parseProduct();
                left = v -> l.eval(v) - r.eval(v);
            }
            else
            {
                return left;
            }
        }
    }

    private Node parseProduct()
    {
        Node left = parseUnary();
        while (true)
        {
            Node l = left;
            if (accept('*'))
            {
                Node r = parseUnary();
                left = v -> l.eval(v) * r.eval(v);
            }
            else if (accept('/'))
            {
                Node r = parseUnary();
                left = v -> l.eval(v) / r.eval(v);
            }
            else
            {
                return left;
            }
        }
    }

    private Node parseUnary()
    {
        if (accept('-'))
        {
            Node n = parseUnary();
            return v -> -n.eval(v);
        }
        if (accept('+'))
        {
            return parseUnary();
        }
        Node base = parsePrimary();
        if (accept('^'))
        {
            // The exponent is parsed as a unary expression, so it may carry a sign (2^-1 is 0.5)
            // and may itself contain ^, which makes powers group to the right.
            Node exponent = parseUnary();
            return v -> Math.pow(base.eval(v), exponent.eval(v));
        }
        return base;
    }

    private Node parsePrimary()
    {
        skipSpaces();
        if (accept('('))
        {
            Node inner = parseSum();
            if (!accept(')'))
            {
                throw error("missing ')'");
            }
            return inner;
        }
        int start = pos;
        // A number is a run of digits and dots; a run such as "1.2.3" is collected whole and then
        // rejected by parseDouble as a bad number.
        if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
        {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
            {
                pos++;
            }
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E'))
            {
                int mark = pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                {
                    pos++;
                }
                if (pos >= text.length() || !Character.isDigit(text.charAt(pos)))
                {
                    // An 'e' not followed by digits (after an optional sign) is given back, so
                    // "2e" reads 2 and then fails on the leftover 'e'.
                    pos = mark;
                }
                while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                {
                    pos++;
                }
            }
            try
            {
                double value = Double.parseDouble(text.substring(start, pos));
                return v -> value;
            }
            catch (NumberFormatException e)
            {
                throw error("bad number '" + text.substring(start, pos) + "'");
            }
        }
        // A name is a run of letters, digits and underscores; it cannot start with a digit, since
        // a digit leads into the number branch.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
        {
            pos++;
        }
        if (start == pos)
        {
            // Nothing readable here: "2+" fails with "unexpected end" and "2+*" with "unexpected
            // '*'".
            throw error(pos < text.length() ? "unexpected '" + text.charAt(pos) + "'" : "unexpected end");
        }
        String name = text.substring(start, pos);
        // The variable is looked up at each evaluation, so one parsed expression can be evaluated
        // with different values.
        return v ->
        {
            Double value = v.get(name);
            if (value == null)
            {
                throw new ExpressionException("unknown variable '" + name + "' in " + text);
            }
            return value;
        };
    }

    private boolean accept(char c)
    {
        // Spaces are skipped before every token, so whitespace is allowed between any two tokens.
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c)
        {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
        {
            pos++;
        }
    }

    private ExpressionException error(String what)
    {
        // The position is an index into the trimmed text.
        return new ExpressionException(what + " at " + pos + " in '" + text + "'");
    }

    @Override
    public String toString()
    {
        return text;
    }
}
