package de.zalsalor.scripp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.logging.Logger;

import net.jcip.annotations.Immutable;

/**
 * Some utility methods.
 */
@Immutable
public final class Utils {

    /**
     * Package-wide logger used from most classes.
     *
     * @see #getLogger()
     */
    private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());

    /** Returns the package-wide logger. */
    public static Logger getLogger() {
        return LOGGER;
    }

    /** Throws a {@link NullPointerException} if {@code object} is {@code null}. */
    public static void checkNotNull(final Object object, final String name) {

        if (object == null) {
            // The argument name becomes the message, so the stack trace shows which argument was
            // null.
            throw new NullPointerException(name);
        }
    }

    /**
     * Opens a file, reads it and put the content into a {@link StringBuffer} which is the returned.
     *
     * @param file
     *            File to open.
     * @return A {@link StringBuffer} with the file's content (content read so far on error).
     * @see #save(File, CharSequence)
     */
    public StringBuffer load(final File file) {

        checkNotNull(file, "file");

        final StringBuffer buffer = new StringBuffer();
        BufferedReader in = null;

        // FileReader decodes with the platform default charset.
        try {
            // Initialize working vars
            String line = null;
            in = new BufferedReader(new FileReader(file));

            // Read all the lines in the specified file and put them into the
            // buffer
            while ((line = in.readLine()) != null) {
                // readLine strips line terminators and each line is re-terminated with '\n'. CRLF
                // files therefore come back with LF, and an unterminated last line gains one.
                buffer.append(line).append('\n');
            }
        } catch (final IOException e) {
            // A read failure is logged and the content read so far is returned; nothing is thrown.
            LOGGER.severe(Messages.IO_EXCEPTION.format(canonicalOrAbsolutePath(file)));
        } finally {
            // Close the stream after the content has been read
            if (in != null) {
                try {
                    // A failure to close is only logged and does not discard the content.
                    in.close();
                } catch (final IOException ignored) {
                    LOGGER.warning(Messages.CANT_CLOSE_FILE.format(canonicalOrAbsolutePath(file)));
                }
            }
        }

        return buffer;
    }

    /**
     * Write {@code content} to {@code file}.
     *
     * @param file
     *            Reference to the destination file, must not be {@code null}.
     * @param content
     *            Content to be written, must not be {@code null}.
     * @see #load(File)
     */
    public void save(final File file, final CharSequence content) throws IOException {

        checkNotNull(file, "file");
        checkNotNull(content, "content");

        OutputStreamWriter out = null;
        try {
            // Open the output stream and write the content to the specified
            // file
            out = new OutputStreamWriter(new FileOutputStream(file));
            // FileOutputStream truncates an existing file; the writer encodes with the platform
            // default charset.
            out.append(content);
            // The flush inside try lets a write error reach the caller as IOException; a later
            // close failure is only logged.
            out.flush();
        } finally {
            // Close the writer, only logging a failure to close
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException ignored) {
                    LOGGER.warning(Messages.CANT_CLOSE_FILE.format(canonicalOrAbsolutePath(file)));
                }
            }
        }
    }

    /**
     * Returns the canonical path of {@code file} if possible, otherwise the absolute path.
     *
     * @param file
     *            The file, must not be {@code null}.
     * @see File#getCanonicalPath()
     * @see File#getAbsolutePath()
     * @see #canonicalOrAbsoluteFile(File)
     */
    public String canonicalOrAbsolutePath(final File file) {
        checkNotNull(file, "file");

        try {
            // Canonical resolution can fail with an I/O error. The absolute path needs no
            // file-system access, so the fallback always yields a path.
            return file.getCanonicalPath();
        } catch (final IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Returns the canonical path as {@code File} object of {@code file} if possible, otherwise the absolute file.
     *
     * @param file
     *            The file, must not be {@code null}.
     * @see File#getCanonicalPath()
     * @see File#getAbsolutePath()
     * @see #canonicalOrAbsolutePath(File)
     */
    public File canonicalOrAbsoluteFile(final File file) {
        checkNotNull(file, "file");

        try {
            // Same fallback as canonicalOrAbsolutePath, returned as a File.
            return file.getCanonicalFile();
        } catch (final IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * The annotated element (a method) may return {@code null}.
     */
    @Documented
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface MayReturnNull {
    }

    /**
     * The annotated element (a field or a parameter) may be {@code null}.
     */
    @Documented
    @Target({ ElementType.FIELD, ElementType.PARAMETER })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Nullable {
    }
}
