package de.zalsalor.jsinc;

import static de.zalsalor.scripp.Messages.CIRCULAR_REFERENCE;
import static de.zalsalor.scripp.Messages.FILE_NOT_FOUND_COMMENT;
import static de.zalsalor.scripp.Messages.INCLUDE_FOOTER;
import static de.zalsalor.scripp.Messages.INCLUDE_HEADER;
import static de.zalsalor.scripp.Utils.checkNotNull;

import de.zalsalor.scripp.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Resolves the include lines of a JavaScript file. An include line has the form {@code //#include "path"}, the path
 * being relative to the including file's folder; it is replaced by the content of that file, itself processed the
 * same way.
 */
@Immutable
public final class JsInclude {

    /** An include line, the path is the first group. */
    private static final Pattern INCLUDE = Pattern.compile("^[ \\t]*//#include[ \\t]+\"(.+)\"[ \\t]*$",
            Pattern.MULTILINE);

    /** Utilities to load and save files. */
    private static final Utils UTILS = new Utils();

    /** The file to process. */
    private final File in;

    /**
     * Static factory method to create a new instance of {@link JsInclude} for the given file.
     *
     * @param in
     *            The file to process, must not be {@code null}.
     * @return A {@link JsInclude} for {@code in}.
     * @see #processTo(File)
     */
    public static JsInclude of(final File in) {
        checkNotNull(in, "in");
        return new JsInclude(in);
    }

    /** Constructor. */
    private JsInclude(final File in) {
        this.in = in;
    }

    /**
     * Writes the processed file to {@code out}.
     *
     * @param out
     *            The output file, must not be {@code null}.
     * @throws IOException
     *             If {@code out} can't be written.
     */
    public void processTo(final File out) throws IOException {
        checkNotNull(out, "out");

        final StringBuilder content = new StringBuilder();
        append(in, new HashSet<File>(), content);
        UTILS.save(out, content);
    }

    /**
     * Appends the content of {@code file} to {@code content}, each include line replaced.
     *
     * @param file
     *            The file to process.
     * @param chain
     *            The files being included further up the chain, as canonical or absolute files.
     * @param content
     *            The content written so far.
     */
    private static void append(final File file, final Set<File> chain, final StringBuilder content) {
        final File self = UTILS.canonicalOrAbsoluteFile(file);
        chain.add(self);

        final String text = UTILS.load(file).toString();
        final Matcher matcher = INCLUDE.matcher(text);
        int last = 0;
        while (matcher.find()) {
            content.append(text, last, matcher.start());
            last = matcher.end();

            final String path = matcher.group(1);
            final File include = new File(file.getParentFile(), path);
            if (chain.contains(UTILS.canonicalOrAbsoluteFile(include))) {
                content.append(CIRCULAR_REFERENCE.format(path));
            } else if (!include.isFile() || !include.canRead()) {
                content.append(FILE_NOT_FOUND_COMMENT.format(path));
            } else {
                content.append(INCLUDE_HEADER.format(path)).append('\n');
                append(include, chain, content);
                content.append(INCLUDE_FOOTER.format(path));
            }
        }
        content.append(text, last, text.length());

        chain.remove(self);
    }
}
