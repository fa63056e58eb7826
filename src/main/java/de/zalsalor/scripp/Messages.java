package de.zalsalor.scripp;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import net.jcip.annotations.Immutable;

/**
 * The messages of Scripp.
 */
@Immutable
public enum Messages {

    /** The file type is not supported. */
    UNSUPPORTED_FILE_EXT,

    /** The type of the input and output file is not recognized. */
    UNKNOWN_FILE_TYPES,

    /** Compression was requested but YUI-Compressor is not available. */
    NO_YUICOMPRESSOR,

    /** Appended to the type indicator in verbose output if the output is compressed. */
    COMPRESSION_INDICATOR,

    /** Message displayed in verbose mode, describing type, input file and output file. */
    VERBOSE_MSG,

    /** An exception occured converting Less to Css. */
    LESS_EXCEPTION,

    /** An exception occured compressing the .js or .css file. */
    YUI_EXCEPTION,

    /** Header written before an included file. */
    INCLUDE_HEADER,

    /** Footer written after an included file. */
    INCLUDE_FOOTER,

    /** Comment for a file that could not be read. */
    FILE_NOT_FOUND_COMMENT,

    /** This message is displayed only if a circular reference was found. */
    CIRCULAR_REFERENCE,

    /** Error message for absent input file. */
    NO_INPUT_FILE,

    /** Error message for absent output file. */
    NO_OUTPUT_FILE,

    /** No mapper is found for the type of files. */
    NO_MAPPER,

    /** No file or target file specified. */
    NO_FILE_OR_TOFILE,

    /** The file has not been found or can't be accessed. */
    FILE_NOT_FOUND,

    /** It was not possible to close a opened file. */
    CANT_CLOSE_FILE,

    /** It was not possible to write the output file. */
    CANT_WRITE_FILE,

    /** An IO exception occured working with a file. */
    IO_EXCEPTION;

    /** The message {@link ResourceBundle}. */
    private static ResourceBundle BUNDLE;
    static {
        // Loaded once, for the default locale, from a resource bundle named after this enum's
        // fully qualified name; a missing bundle makes class initialization fail.
        BUNDLE = ResourceBundle.getBundle(Messages.class.getName());
    }

    /** Format this message with the elements of {@code params} and return the result. */
    public String format(final Object... params) {
        // The constant's name is the bundle key, and params fill placeholders such as {0}. With
        // MessageFormat a literal apostrophe in a pattern must be doubled. A missing key throws
        // MissingResourceException.
        return MessageFormat.format(BUNDLE.getString(name()), params);
    }
}
