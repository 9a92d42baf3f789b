/*
 * Parses a compact text format into Jackson JSON nodes, or into a tree of CustomNode objects that
 * can put off parsing until a value is read. After normalize, the first non-space character of a
 * value picks its kind: '[' array, '{' object of key=value pairs, 'f' double, 'i' int, anything
 * else text; a backslash escapes the next character. toJsonNode walks one string recursively by
 * inclusive index ranges (Pair), while node cuts each element out as its own string, and the
 * package-level helpers elements, equalsAt and leaf apply the same rules to such a string.
 * Subclasses supply init, which the constructor runs at once unless lazy, otherwise on the first
 * getValue.
 */
package org.ft.utils.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.ft.utils.JsonHelper;
import org.ft.utils.UtilsException;

public abstract class CustomNode<T> {
    static final char ARRAY_START = '[';
    static final char ARRAY_END = ']';

    static final char OBJECT_START = '{';
    static final char OBJECT_END = '}';

    static final char STRING = '"';
    static final char COMMENT = '#';
    static final char NUMBER = 'i';
    static final char FLOAT = 'f';

    static final char EQUALS = '=';

    /**
     * Passed on to every child made through parse(String, int), so one setting covers the whole
     * tree.
     */
    protected final boolean lazy;
    /**
     * A lazy node keeps its text in from until init turns it into value; an eager node never
     * stores it.
     */
    private boolean initialized;
    private String from;
    private T value;

    protected CustomNode(String from, boolean lazy) throws UtilsException {
        // Set before init runs, because a container's init makes children through parse(String,
        // int), which reads it.
        this.lazy = lazy;
        if (lazy) {
            this.from = from;
        } else {
            // This runs inside the superclass constructor, so a subclass init must not rely on
            // that subclass's own instance fields being set yet.
            value = init(from);
            initialized = true;
        }
    }

    /**
     * Receives only this node's trimmed text, brackets included for a container.
     */
    protected abstract T init(String from) throws UtilsException;

    /**
     * Gives the same syntax as toJsonNode as a tree of nodes; the top node is lazy, so an error
     * inside an element shows when that element's value is read.
     */
    public static CustomNode parse(String from) throws UtilsException {
        // Normalizing happens once here; children are cut from the normalized text and are not
        // normalized again.
        return node(normalize(from), 0, true);
    }

    /**
     * Example: "{a=1, b=i2}" gives {"a":"1","b":2}; without the 'i' the 1 stays text. An empty or
     * all-blank input throws, since the range 0:-1 is rejected by Pair.
     */
    public static JsonNode toJsonNode(String customString) throws UtilsException {
        customString = normalize(customString);
        return toJsonNode(customString, new Pair(0, customString.length() - 1));
    }

    private static String normalize(String customString) {
        // Real line breaks are removed before backslash-n pairs become line breaks, so written
        // escapes survive while layout newlines vanish. Lines are joined with nothing between
        // them.
        return customString.trim().replace("\n", "").replace("\\n", "\n");
    }

    private static Pair trim(final String customString, Pair range) throws UtilsException {
        // skip white spaces
        boolean startSpace = Character.isSpaceChar(customString.charAt(range.start));
        // Trims spaces inside the given range. isSpaceChar does not match tabs, and a range of
        // only spaces ends empty, which Pair rejects.
        boolean endSpace = Character.isSpaceChar(customString.charAt(range.end));
        if (startSpace || endSpace) {
            int start = range.start, end = range.end;
            while (startSpace && start <= end) {
                start++;
                startSpace = start <= end && Character.isSpaceChar(customString.charAt(start));
            }
            while (endSpace && start <= end) {
                end--;
                // No bound check is needed: whenever this loop runs, the character at start is not
                // a space, so end stops there at the latest. Example: " a " at 0:2 becomes 1:1.
                endSpace = Character.isSpaceChar(customString.charAt(end));
            }
            range = new Pair(start, end);
        }
        return range;
    }

    /**
     * Makes the node for the text of from from start on; as in toJsonNode, its first character
     * selects the type.
     */
    private static CustomNode node(String from, int start, boolean lazy) throws UtilsException {
        Pair range = trim(from, new Pair(start, from.length() - 1));
        from = from.substring(range.start, range.end + 1);
        // Text beginning with 'i' or 'f' is read as a number, so such text needs a leading
        // backslash: "\foo" gives the text foo.
        switch (from.charAt(0)) {
            case ARRAY_START:
                return new CustomArrayNode(from, lazy);
            case OBJECT_START:
                return new CustomObjectNode(from, lazy);
            case FLOAT:
            case NUMBER:
                return new CustomNumberNode(from, lazy);
            default:
                return new CustomTextNode(from, lazy);
        }
    }

    // The value of a number or text node's text, by toJsonNode's rules; an empty text is "".
    static JsonNode leaf(String from) throws UtilsException {
        // The empty case is separate because the range 0:-1 would be rejected by Pair.
        return from.isEmpty() ? new TextNode("") : toJsonNode(from, new Pair(0, from.length() - 1));
    }

    // The elements of an array's or object's text, split and checked as toJsonNode does.
    static List<String> elements(String from, char end) throws UtilsException {
        List<String> ret = new ArrayList<>();
        // Element texts keep their surrounding spaces; node trims them when it makes a child.
        for (Pair p : elements(from, new Pair(0, from.length() - 1), end)) {
            ret.add(from.substring(p.start, p.end + 1));
        }
        return ret;
    }

    private static List<Pair> elements(final String customString, Pair range, char end) throws
            UtilsException {
        // Only the closing character is checked; callers reach here after switching on the opener.
        // shrink then drops both ends, so "[]" leaves 1:0 and throws as an empty range.
        if (customString.charAt(range.end) != end)
            throw new UtilsException(UtilsException.Type.PARSING,
                    "closing '" + end + "' not found in range " + range.start + ":" + range.end,
                    null);
        return divide(customString, range.shrink());
    }

    /**
     * Takes the first '=' after the element start, so keys cannot contain '=', though values may.
     * An '=' past the element's end belongs to a later element.
     */
    static int equalsAt(String customString, int start, int end) throws UtilsException {
        // A backslash before '=' does not stop it from being found here.
        int pos = customString.indexOf(EQUALS, start);
        if (pos < 0 || pos > end) {
            throw new UtilsException(UtilsException.Type.PARSING,
                    "bad pair, '=' not found, pos=" + start + ":" + end, null);
        }
        return pos;
    }

    private static JsonNode toJsonNode(final String customString, Pair range) throws
            UtilsException {
        // Trimming first keeps a leading space from hiding the type character, as in the value "
        // i2".
        range = trim(customString, range);
        switch (customString.charAt(range.start)) {
            case ARRAY_START: {
                List<Pair> elems = elements(customString, range, ARRAY_END);
                ArrayNode ret = JsonHelper.newArrayNode();
                for (Pair p : elems) {
                    ret.add(toJsonNode(customString, p));
                }
                return ret;
            }
            case OBJECT_START: {
                List<Pair> objElems = elements(customString, range, OBJECT_END);
                ObjectNode objNode = JsonHelper.newObjectNode();
                // A value that is only spaces, as in "a= ", throws as an empty range.
                for (Pair p : objElems) {
                    // The key is only trimmed, never unescaped, so backslashes stay in it; a
                    // repeated key replaces the earlier value, as ObjectNode.set does.
                    int pos = equalsAt(customString, p.start, p.end);
                    // the value is the part after '='
                    objNode.set(customString.substring(p.start, pos).trim(),
                            pos < p.end ? toJsonNode(customString, new Pair(pos + 1, p.end))
                                    : new TextNode(""));
                }
                return objNode;
            }
            case FLOAT: {
                String doubleStr = customString.substring(range.start + 1, range.end + 1).trim();
                try {
                    return new DoubleNode(Double.parseDouble(doubleStr));
                } catch (NumberFormatException e) {
                    throw new UtilsException(UtilsException.Type.PARSING, "unable to parse as " +
                            "double [" + range.start + ":" + range.end + "]: " + doubleStr, e);
                }
            }
            case NUMBER: {
                String str = customString.substring(range.start + 1, range.end + 1).trim();
                try {
                    // An out-of-range value such as i3000000000, or an 'i' with nothing after it,
                    // throws NumberFormatException and becomes a PARSING error.
                    return new IntNode(Integer.parseInt(str));
                } catch (NumberFormatException e) {
                    throw new UtilsException(UtilsException.Type.PARSING,
                            "unable to parse as int [" + range.start + ":" + range.end + "]: "
                                    + str,
                            e);
                }
            }
            default: {
                // Each backslash is dropped and the character after it kept, so "a\,b" gives
                // "a,b"; a lone trailing backslash vanishes. Quote characters get no special
                // handling and stay in the text.
                boolean ignoreNext = false;
                StringBuilder sb = new StringBuilder();
                for (int i = range.start; i <= range.end; i++) {
                    char c = customString.charAt(i);
                    if (!ignoreNext && c == '\\') {
                        ignoreNext = true;
                        continue;
                    }
                    sb.append(c);
                    ignoreNext = false;
                }
                return new TextNode(sb.toString());
            }
        }
    }

    /**
     * Splits at commas outside brackets, with a stack of expected closers so nesting and matching
     * are checked in one pass. Example: "a,[b,c],d" gives a, [b,c] and d. A leading, doubled or
     * trailing comma leaves an empty element, whose Pair throws.
     */
    private static List<Pair> divide(final String customString, Pair range) throws UtilsException {
        boolean ignoreNext = false;
        int lastStart = range.start;
        Deque<Character> queue = new LinkedList<>();
        List<Pair> ret = new ArrayList<>();
        for (int i = range.start; i <= range.end; i++) {
            // The character after a backslash is skipped, so an escaped comma or bracket neither
            // splits nor nests.
            if (ignoreNext) {
                ignoreNext = false;
                continue;
            }
            char c = customString.charAt(i);
            switch (c) {
                case ',':
                    if (queue.isEmpty()) {
                        ret.add(new Pair(lastStart, i - 1));
                        lastStart = i + 1;
                    }
                    break;
                case ARRAY_START:
                    queue.offerLast(ARRAY_END);
                    break;
                case ARRAY_END: {
                    Character got = queue.pollLast();
                    // A closer with nothing open, or a mismatched one, throws; in the first case
                    // got prints as null.
                    if (got == null || got != c)
                        throw new UtilsException(UtilsException.Type.PARSING, "bad character[" + i + "]: '" + c
                                + "', expected '" + got + "'", null);
                }
                break;
                case OBJECT_START:
                    queue.offerLast(OBJECT_END);
                    break;
                case OBJECT_END: {
                    Character got = queue.pollLast();
                    if (got == null || got != c)
                        throw new UtilsException(UtilsException.Type.PARSING, "bad character[" + i + "]: '" + c
                                + "', expected '" + got + "'", null);
                }
                break;
                case '\\':
                    ignoreNext = true;
                    break;
            }
        }
        if (queue.isEmpty()) {
            ret.add(new Pair(lastStart, range.end));
        } else {
            throw new UtilsException(UtilsException.Type.PARSING, "last element is incomplete: " +
                    lastStart + "-" + range.end, null);
        }
        return ret;
    }

    /**
     * If init throws, initialized stays false, so every later call parses again and throws again.
     */
    public T getValue() throws UtilsException {
        init();
        return value;
    }

    protected void init() throws UtilsException {
        if (!initialized) {
            value = init(from);
            initialized = true;
        }
    }

    /**
     * Makes a child of this container from the text of from from start on, with this node's lazy.
     */
    protected CustomNode parse(String from, int start) throws UtilsException {
        return node(from, start, lazy);
    }

    public boolean isArray() {
        return false;
    }

    public boolean isNumber() {
        return false;
    }

    public boolean isObject() {
        return false;
    }

    public boolean isText() {
        return false;
    }

    /**
     * Inclusive index range into the text being parsed. Its constructor refuses start > end, so
     * every Pair covers at least one character, and each empty-element case ends in this error.
     */
    private static class Pair {
        private final int start;
        private final int end;

        private Pair(int start, int end) throws UtilsException {
            if (start > end) {
                throw new UtilsException(UtilsException.Type.PARSING, "empty range " + start + ":" + end, null);
            }
            this.start = start;
            this.end = end;
        }

        private Pair shrink() throws UtilsException {
            // Drops the bracket at each end: "[x]" at 0:2 becomes 1:1.
            return new Pair(start + 1, end - 1);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Pair{")
                    .append(start).append(":").append(end);
            sb.append('}');
            return sb.toString();
        }
    }
}
