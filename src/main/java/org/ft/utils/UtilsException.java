package org.ft.utils;

/**
 * The library's checked exception; its type tells parsing, connection and parameter failures
 * apart.
 */
public class UtilsException extends Exception {
    public enum Type {
        PARSING, CONNECTION, PARAMETERS
    }

    private final Type type;

    /**
     * cause may be null, as for a missing parameter. type never changes after construction.
     */
    public UtilsException(Type type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
