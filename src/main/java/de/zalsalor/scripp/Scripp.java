package de.zalsalor.scripp;

import static de.zalsalor.scripp.Messages.COMPRESSION_INDICATOR;
import static de.zalsalor.scripp.Messages.FILE_NOT_FOUND;
import static de.zalsalor.scripp.Messages.NO_YUICOMPRESSOR;
import static de.zalsalor.scripp.Messages.UNKNOWN_FILE_TYPES;
import static de.zalsalor.scripp.Messages.VERBOSE_MSG;
import static de.zalsalor.scripp.ScriptType.CSS;
import static de.zalsalor.scripp.ScriptType.JS;
import static de.zalsalor.scripp.ScriptType.UNKNOWN;
import static de.zalsalor.scripp.ScriptType.ofFiles;
import static de.zalsalor.scripp.Utils.checkNotNull;

import com.asual.lesscss.LessException;

import de.zalsalor.jsinc.JsInclude;
import de.zalsalor.scripp.Utils.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * This is the main class of Scripp which processes "*.less", "*.css" and "*.js" files.
 * Scripp compiles LESS files via lesscss-java and processes JavaScript files via jsinc.
 * Both operations can be followed with a compression step with the YUI Compressor.
 */
@Immutable
public final class Scripp {

    /**
     * The options.
     *
     * @see Options
     */
    private final Options options;

    /**
     * An instance of {@link LessCss}.
     *
     * @see #processCss(File, File)
     */
    private final LessCss lessCss;

    /**
     * An instance of {@link YuiCompressor}.
     *
     * @see #invokeYuiCompressor(ScriptType, File, File)
     */
    @Nullable
    private final YuiCompressor yuiCompressor;

    /**
     * Static factory method to create a new instance of {@link Scripp} from the given {@link Options}.
     *
     * @param options
     *            The options, must not be {@code null}.
     * @return A {@link Scripp} object that is configured with {@link Options}.
     * @see #process(File, File)
     */
    public static Scripp of(final Options options) {
        checkNotNull(options, "options");

        // The Less engine is created on every call, whatever the file type.
        final LessCss lessCss = LessCss.newInstance();
        // Instantiate the YUI Compressor only if it's needed
        final YuiCompressor yuiCompressor = options.compress ? YuiCompressor.newInstance() : null;

        // The compressor argument is null whenever compression is off.
        return new Scripp(options, lessCss, yuiCompressor);
    }

    /** Constructor. */
    private Scripp(final Options options, final LessCss lessCss, @Nullable final YuiCompressor yuiCompressor) {
        this.options = options;
        this.lessCss = lessCss;
        this.yuiCompressor = yuiCompressor;
    }

    /**
     * Compile/process of a .css/.less or .js file.
     *
     * @param in
     *            The input file, must not be {@code null}.
     * @param out
     *            The output file, must not be {@code null}.
     * @throws IOException
     * @throws LessException
     * @see #of(Options)
     */
    public void process(final File in, final File out) throws IOException, LessException {

        checkNotNull(in, "in");
        checkNotNull(out, "out");

        // Check if the input file exists
        checkInFileExists(in);

        // The type is resolved before the output is touched, so an unrecognized pair fails without
        // creating directories.
        final ScriptType type = findScriptType(in, out);
        beVerbose(type, in, out);

        // Create output dirs
        createParentDirs(out);

        // Delegate to method for the specific file type
        if (type == CSS) {
            // CSS covers both .css and .less input, and both go through the Less compiler.
            processCss(in, out);
        } else if (type == JS) {
            // Only CSS or JS can reach here, because findScriptType rejects UNKNOWN.
            processJs(in, out);
        }
    }

    /** Check if input file exist, and if it not throw a {@link FILE_NOT_FOUND} {@link ScrippException}. */
    private void checkInFileExists(final File in) {
        if (!in.exists()) {
            // Unchecked; CommandLine.start maps it to exit code 1.
            throw new ScrippException(FILE_NOT_FOUND.format(in.getPath()));
        }

    }

    /** Gets the {@link ScriptType} of the specified {@link File} */
    private ScriptType findScriptType(final File in, final File out) {
        // Automatically detect file type from file suffix if parameter not set
        final ScriptType type = options.scriptType == UNKNOWN ? ofFiles(in, out) : options.scriptType;
        // A forced type is used as is. Detection takes the first file with a known extension, the
        // input before the output.
        if (type == UNKNOWN) {
            throw new ScrippException(UNKNOWN_FILE_TYPES.format(in.getName(), out.getName()));
        }

        return type;
    }

    /** Write to the output stream the verbose output according to the set verbosity level. */
    private void beVerbose(final ScriptType type, final File in, final File out) {
        if (options.verbose > 0) {
            // Example: "css", with COMPRESSION_INDICATOR appended when a compressor is available.
            String indicator = type.name().toLowerCase();
            if (options.compress) {
                if (yuiCompressor != null) {
                    indicator += COMPRESSION_INDICATOR.format();
                } else {
                    // Compression was requested but no compressor exists: a notice is printed, and
                    // the compression step later does nothing.
                    System.out.println(NO_YUICOMPRESSOR.format());
                }
            }
            System.out.println(VERBOSE_MSG.format(indicator, in, out));
        }
    }

    /**
     * Creates the parent directories of the specified {@link File} if need be.
     *
     * @param file
     *            The checked {@link File}.
     */
    private void createParentDirs(final File file) {

        final File parent = file.getParentFile();
        if ((parent != null) && !parent.exists()) {
            // The mkdirs result is not checked; if it fails, writing the output fails instead.
            parent.mkdirs();
        }
    }

    /** Called if the script type is CSS. */
    private void processCss(final File in, final File out) throws IOException, LessException {
        // Compile less source to css
        lessCss.compile(in, out);

        // Compress only if compression is enabled
        if (options.compress) {
            // The compressor rewrites the compiled output in place, so in and out are the same
            // file.
            invokeYuiCompressor(CSS, out, out);
        }
    }

    /** Called if the script type is JS. */
    private void processJs(final File in, final File out) throws IOException {

        // Includes are resolved into out before compression reads that file.
        JsInclude.of(in).processTo(out);

        if (options.compress) {
            // JS output is compressed in place, like CSS.
            invokeYuiCompressor(JS, out, out);
        }
    }

    /** Invokes YUI-Compressor. */
    private void invokeYuiCompressor(final ScriptType type, final File in, final File out) {

        // Null when compression was off at creation or no compressor was obtained. The options are
        // copied below so the type can be forced for the compressor without changing this
        // instance's options.
        if (yuiCompressor == null) {
            return;
        }

        // Clone own options
        final Options yuiOptions = new Options(options);

        // Change script type
        yuiOptions.scriptType(type);

        // Run
        yuiCompressor.run(yuiOptions, in, out);
    }

    /** Representation of the available options. */
    @NotThreadSafe
    public static final class Options {

        /** The verbose level, 1 is default. At level 2 YUI-Compressor is run in verbose mode too. */
        private int verbose;

        /** The script type used for the processed file. */
        private ScriptType scriptType;

        /** Activate or desactivate compression. */
        private boolean compress;

        // The following options are only used by the YUI compressor.

        /** Charset passed to YUI-Compressor. */
        private String charset;

        /** Line length after which a line break is inserted (0 means no line breaks). */
        private int lineBreak;

        /**
         * <i>Munging</i> is the shortening of local names in order to reduce the size of the file.
         * This functionality is only available on JavaScript files.
         */
        private boolean munge;

        /** Preserve all semicolons. This functionality is only available on JavaScript files. */
        private boolean preserveSemicolons;

        /** Enable the optimizations on JavaScript files. */
        private boolean optimize;

        /** Default constructor. */
        public Options() {
            // Defaults: verbose level 1, compression, munging and optimizations on, type detected
            // from extensions, no charset, no line breaks.
            verbose = 1;
            compress = true;
            scriptType = UNKNOWN;
            charset = null;
            // 0 means no line breaks; buildYuiArgs passes --line-break only for positive values.
            lineBreak = 0;
            munge = true;
            preserveSemicolons = false;
            optimize = true;
        }

        /** Copy constructor. */
        public Options(final Options options) {
            // A field-by-field copy; all fields are primitives, an enum or a String, so the copy
            // shares no mutable state.
            checkNotNull(options, "options");
            verbose = options.verbose;
            compress = options.compress;
            scriptType = options.scriptType;
            charset = options.charset;
            lineBreak = options.lineBreak;
            munge = options.munge;
            preserveSemicolons = options.preserveSemicolons;
            optimize = options.optimize;
        }

        /** The verbose level (default is 1). */
        public Options verbose(final int verbose) {
            this.verbose = verbose;
            return this;
        }

        /** Turn off compression (default is to compress). */
        public Options noCompression() {
            return compress(false);
        }

        /** Sets compression. */
        public Options compress(final boolean compress) {
            this.compress = compress;
            return this;
        }

        /** File type is JavaScript. */
        public Options forceJs() {
            return scriptType(JS);
        }

        /** File type is Css. */
        public Options forceCss() {
            return scriptType(CSS);
        }

        /** File type to be processed. */
        public Options scriptType(final ScriptType scriptType) {
            this.scriptType = scriptType;
            return this;
        }

        /** Charset used for compression (optional). */
        public Options charset(final String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Add a line break at the desired position in the output file. (optional, default is no line break)
         */
        public Options lineBreak(final int characters) {
            lineBreak = characters;
            return this;
        }

        /** Disables munge. */
        public Options noMunge() {
            return munge(false);
        }

        /** Sets munge flag. */
        public Options munge(final boolean munge) {
            this.munge = munge;
            return this;
        }

        /** Preserve semicolons (optional; not available for css). */
        public Options preserveSemicolons() {
            return preserveSemicolons(true);
        }

        /** Sets preserve semicolons flag. */
        public Options preserveSemicolons(final boolean preserveSemicolons) {
            this.preserveSemicolons = preserveSemicolons;
            return this;
        }

        /** Disables optimizations. */
        public Options disableOptimization() {
            return optimize(false);
        }

        /** Sets optimize flag. */
        public Options optimize(final boolean optimize) {
            this.optimize = optimize;
            return this;
        }

        /** Build the arguments for YUI compressor. */
        public List<String> buildYuiArgs() {
            final List<String> args = new LinkedList<String>();

            // Building verbose mode if needed
            if (verbose > 1) {
                // Only levels above 1 pass --verbose to YUI; level 1 affects only Scripp's own
                // output.
                args.add("--verbose");
            }

            // Force type
            if (scriptType == JS) {
                // JS yields "--type", "js". UNKNOWN adds no --type, leaving the choice to the
                // compressor.
                args.add("--type");
                args.add(JS.name().toLowerCase());
            } else if (scriptType == CSS) {
                args.add("--type");
                args.add(CSS.name().toLowerCase());
            }

            // Write the charset only if set
            if (charset != null) {
                // A null charset omits --charset entirely.
                args.add("--charset");
                args.add(charset);
            }

            // Add line break only if specified and greater than zero
            if (lineBreak > 0) {
                // Example: lineBreak 80 gives "--line-break", "80"; 0 or a negative value adds
                // nothing.
                args.add("--line-break");
                args.add(Integer.toString(lineBreak));
            }

            if (!munge) {
                // Munging and optimizations are on by default, so only the negated flags are ever
                // passed.
                args.add("--nomunge");
            }

            if (preserveSemicolons) {
                args.add("--preserve-semi");
            }

            if (!optimize) {
                args.add("--disable-optimizations");
            }

            return args;
        }
    }
}
