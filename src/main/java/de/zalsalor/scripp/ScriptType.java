package de.zalsalor.scripp;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The type of the scripts to process.
 */
@Immutable
public enum ScriptType {

    /** CSS or LESS file being processed. */
    CSS("css", "less"),

    /** JS file being processed. */
    JS("js"),

    /** Unknown/not specified file type. */
    UNKNOWN;

    /** The list of processable file extensions. */
    private List<String> extensions;

    /**
     * Returns Scripp's script type from extension.
     *
     * @param extension
     *            The extensions, may be {@code null}.
     * @return Script type, never {@code null}.
     */
    public static ScriptType forExtension(final @Utils.Nullable String extension) {

        // null is accepted and maps to UNKNOWN rather than throwing.
        if (extension == null) {
            return UNKNOWN;
        }

        // Test extensions and, if one matches, return corresponding script type
        for (final ScriptType type : values()) {
            // UNKNOWN has an empty extension list and never matches, so it is returned only as the
            // fallback.
            for (final String ext : type.extensions) {
                // Matching ignores case: "LESS" and "Css" both match.
                if (ext.equalsIgnoreCase(extension)) {
                    return type;
                }
            }
        }

        return UNKNOWN;
    }

    /**
     * Returns Scripp's script type for the specified file. If the file is {@code null} {@link #UNKNOWN}.
     *
     * @param file
     *            The file, may be {@code null}.
     * @return Script type, never {@code null}.
     * @see #forExtension(String)
     * @see #ofFiles(File...)
     */
    public static ScriptType ofFile(final @Utils.Nullable File file) {

        if (file == null) {
            return UNKNOWN;
        }

        final String name = file.getName();
        // Only the text after the last dot counts: "a.min.js" yields "js". A name ending in a dot
        // yields an empty extension, which matches no type.
        final int pos = name.lastIndexOf(".");

        if (pos == -1) {
            return UNKNOWN;
        }

        return forExtension(name.substring(pos + 1));
    }

    /**
     * Returns Scripp's script type for the first file that doesn't cause {@link #UNKNOWN}. Function is useful if
     * you have an input file {@code in} and an output file {@code out}. In that case you can call
     * {@code ScriptType.ofFiles(out, in)} and the function will do the right thing.
     *
     * @param files
     *            The files, must not be {@code null}.
     * @return Script type, never {@code null}.
     * @see #forExtension(String)
     * @see #ofFile(File)
     */
    public static ScriptType ofFiles(final File... files) {

        Utils.checkNotNull(files, "files");

        for (final File file : files) {
            final ScriptType type = ofFile(file);
            // The first known type wins; Scripp passes (in, out), so the input's extension takes
            // precedence over the output's.
            if (type != UNKNOWN) {
                return type;
            }
        }

        return UNKNOWN;
    }

    /**
     * Creates a new instance of {@link ScriptType}.
     *
     * @param extensions
     *            The file extensions of this type.
     * @see #forExtension(String)
     */
    private ScriptType(final String... extensions) {
        // The list has a fixed size; UNKNOWN gets an empty list.
        this.extensions = Arrays.asList(extensions);
    }
}
