package de.zalsalor.scripp;

import net.jcip.annotations.Immutable;

/**
 * Thrown if the YUI Compressor can't be invoked or fails.
 */
@Immutable
public final class YuiCompressorException extends RuntimeException {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a YuiCompressorException with the specified cause.
     *
     * @param cause
     *            The cause, saved for later retrieval by the {@link #getCause()} method.
     * @see RuntimeException#RuntimeException(Throwable)
     */
    public YuiCompressorException(final Throwable cause) {
        super(cause);
    }
}
