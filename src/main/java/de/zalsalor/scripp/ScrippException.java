package de.zalsalor.scripp;

import net.jcip.annotations.Immutable;

/**
 * Scripp's exception class.
 */
@Immutable
public final class ScrippException extends RuntimeException {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a ScrippException with no detail message.
     */
    public ScrippException() {
        // Unchecked, so process and the file checks can throw it without declaring it.
        super();
    }

    /**
     * Constructs a ScrippException with the specified detail message and cause.
     *
     * @param message
     *            the detail message. The detail message is saved for later retrieval by the {@link #getMessage()}
     *            method.
     * @param cause
     *            The cause. A {@code null} value is permitted, and indicates that the cause is nonexistent or
     *            unknown.
     * @see RuntimeException#RuntimeException(String, Throwable)
     */
    public ScrippException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a ScrippException with the specified detail message.
     *
     * @param message
     *            The detail message. The detail message is saved for later retrieval by the {@link #getMessage()}
     *            method.
     * @see RuntimeException#RuntimeException(String)
     */
    public ScrippException(final String message) {
        // The message is used as finished text; CommandLine places it into another message
        // pattern.
        super(message);
    }

    /**
     * Constructs a ScrippException with the specified cause and a detail message of {@code
     * (cause==null ? null : cause.toString ())} (which typically contains the class and detail message of {@code
     * cause}.
     *
     * @param cause
     *            The cause (which is saved for later retrieval by the {@link #getCause()} method). (A {@code null}
     *            value is permitted, and indicates that the cause is nonexistent or unknown.)
     * @see RuntimeException#RuntimeException(Throwable)
     */
    public ScrippException(final Throwable cause) {
        // The message becomes cause.toString(), so the printed text carries the cause's class name
        // and message.
        super(cause);
    }
}
