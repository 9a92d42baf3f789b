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

    protected final boolean lazy;
    private boolean initialized;
    private String from;
    private T value;

    /**
     * A lazy node keeps the source and defers init to the first getValue; otherwise init runs now,
     * so subclasses must not rely on their own fields being set.
     */
    protected CustomNode(String from, boolean lazy) throws UtilsException {
        this.lazy = lazy;
        if (lazy) {
            this.from = from;
        } else {
            value = init(from);
            initialized = true;
        }
    }

    protected abstract T init(String from) throws UtilsException;

    public static CustomNode parse(String from) {
        throw new RuntimeException("not implemented");
    }

    public static JsonNode toJsonNode(String customString) throws UtilsException {
        // Real newlines are dropped first, then the two-character escape \n becomes a newline. An
        // empty or blank input makes the range end at -1, and Pair rejects it.
        customString = customString.trim().replace("\n", "").replace("\\n", "\n");
        return toJsonNode(customString, new Pair(0, customString.length() - 1));
    }

    private static JsonNode toJsonNode(final String customString, Pair range) throws
            UtilsException {
        // skip white spaces
        boolean startSpace = Character.isSpaceChar(customString.charAt(range.start));
        // Trims spaces inside the given range. isSpaceChar does not match tabs, and a range of
        // only spaces runs past its end.
        boolean endSpace = Character.isSpaceChar(customString.charAt(range.end));
        if (startSpace || endSpace) {
            int start = range.start, end = range.end;
            while (startSpace && start <= end) {
                start++;
                startSpace = Character.isSpaceChar(customString.charAt(start));
            }
            while (endSpace && start <= end) {
                end--;
                endSpace = Character.isSpaceChar(customString.charAt(end));
            }
            range = new Pair(start, end);
        }
        // The first character selects the type: [..] is an array, {..} an object, f is a double, i
        // an int, and anything else is text. For example "{a=i5,b=[x,y]}" gives
        // {"a":5,"b":["x","y"]}.
        switch (customString.charAt(range.start)) {
            case ARRAY_START: {
                if (customString.charAt(range.end) != ARRAY_END)
                    throw new UtilsException(UtilsException.Type.PARSING,
                            "closing ']' not found in range " + range.start + ":" + range.end, null);
                // shrink drops the brackets; "[]" leaves an empty range, which Pair rejects, so
                // empty arrays and objects fail.
                List<Pair> elems = divide(customString, range.shrink());
                ArrayNode ret = JsonHelper.newArrayNode();
                for (Pair p : elems) {
                    ret.add(toJsonNode(customString, p));
                }
                return ret;
            }
            case OBJECT_START: {
                if (customString.charAt(range.end) != OBJECT_END)
                    throw new UtilsException(UtilsException.Type.PARSING,
                            "closing '}' not found in range " + range.start + ":" + range.end, null);
                List<Pair> objElems = divide(customString, range.shrink());
                ObjectNode objNode = JsonHelper.newObjectNode();
                for (Pair p : objElems) {
                    // Takes the first '=' after the element start, so keys cannot contain '=',
                    // though values may. An '=' past p.end belongs to a later element.
                    int pos = customString.indexOf(EQUALS, p.start);
                    if (pos <= 0 || pos > p.end) {
                        throw new UtilsException(UtilsException.Type.PARSING,
                                "bad pair, '=' not found, pos=" + p.start + ":" + p.end, null);
                    }
                    // the value is the part after '='
                    objNode.set(customString.substring(p.start, pos).trim(),
                            pos < p.end ? toJsonNode(customString, new Pair(pos + 1, p.end))
                                    : new TextNode(""));
                }
                return objNode;
            }
            case FLOAT: {
                // Skips the type letter: "f 1.5" gives 1.5. Integer.parseInt rejects values
                // outside the int range.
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
                    return new IntNode(Integer.parseInt(str));
                } catch (NumberFormatException e) {
                    throw new UtilsException(UtilsException.Type.PARSING,
                            "unable to parse as int [" + range.start + ":" + range.end + "]: "
                                    + str,
                            e);
                }
            }
            default: {
                boolean ignoreNext = false;
                StringBuilder sb = new StringBuilder();
                for (int i = range.start; i <= range.end; i++) {
                    char c = customString.charAt(i);
                    // A backslash makes the next character literal and is itself dropped; a
                    // trailing lone backslash is discarded.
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
     * Splits a range on top-level commas and tracks the expected closers on a stack so that commas
     * inside nested brackets are kept. Backslash-escaped characters are skipped, so "\," does not
     * split.
     */
    private static List<Pair> divide(final String customString, Pair range) throws UtilsException {
        boolean ignoreNext = false;
        int lastStart = range.start;
        Deque<Character> queue = new LinkedList<>();
        List<Pair> ret = new ArrayList<>();
        for (int i = range.start; i <= range.end; i++) {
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
                    // Unboxed comparison against the expected closer; a mismatch or a stray closer
                    // fails with its position.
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
        // The trailing element is always added, so "a," ends with an empty range and Pair rejects
        // it.
        if (queue.isEmpty()) {
            ret.add(new Pair(lastStart, range.end));
        } else {
            throw new UtilsException(UtilsException.Type.PARSING, "last element is incomplete: " +
                    lastStart + "-" + range.end, null);
        }
        return ret;
    }

    public T getValue() throws UtilsException {
        init();
        return value;
    }

    /**
     * Not synchronized; concurrent first calls may each run init(from).
     */
    protected void init() throws UtilsException {
        if (!initialized) {
            value = init(from);
            initialized = true;
        }
    }

    protected CustomNode parse(String from, int start) {
        throw new RuntimeException("not implemented");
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

    private static class Pair {
        private final int start;
        private final int end;

        /**
         * Bounds are inclusive, so start == end is a one-character range and only start > end is
         * empty.
         */
        private Pair(int start, int end) throws UtilsException {
            if (start > end) {
                throw new UtilsException(UtilsException.Type.PARSING, "empty range " + start + ":" + end, null);
            }
            this.start = start;
            this.end = end;
        }

        private Pair shrink() throws UtilsException {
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
