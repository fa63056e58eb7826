package de.zalsalor.scripp;

import com.asual.lesscss.LessException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * CommandLine interface of Scripp.
 */
@Immutable
public final class CommandLine {

    /** {@link Scripp.Options} for Scripp. */
    private final Scripp.Options options;

    /** Input file. */
    private final File in;

    /** Output file. */
    private final File out;

    /**
     * Entryway of the application.
     *
     * @param args
     *            Commandline arguments.
     */
    public static void main(final String[] args) {
        // Builder.args and build report bad arguments, help requests and missing files by throwing
        // ExitException, so every early end of the program goes through the same exit path below.
        try {
            final CommandLine app = new Builder().args(args).build();
            app.start();
        } catch (final ExitException e) {
            // Prints the message, the exit code and any cause, then ends the JVM with the carried
            // code; nothing after this call runs.
            e.exit();
        }
    }

    /** Private constructor, instantiated from {@link Builder}. */
    private CommandLine(final Builder builder) {
        options = builder.options;
        in = builder.in;
        out = builder.out;
    }

    /** Process input file and write result to output file. */
    void start() {
        try {
            // The Less engine and, only when compression is enabled, the YUI compressor are
            // created here, once per run.
            final Scripp scripp = Scripp.of(options);
            scripp.process(in, out);
        } catch (final IOException e) {
            // Every processing failure maps to exit code 1; the original exception is kept as
            // cause so exit() prints its stack trace.
            throw new ExitException(1, Messages.CANT_WRITE_FILE.format(out), e);
        } catch (final LessException e) {
            throw new ExitException(1, Messages.LESS_EXCEPTION.format(), e);
        } catch (final YuiCompressorException e) {
            throw new ExitException(1, Messages.YUI_EXCEPTION.format(), e);
        } catch (final ScrippException e) {
            // ScrippException messages are already formatted text (missing input, unknown file
            // types) and fill the single placeholder of the UNSUPPORTED_FILE_EXT pattern.
            throw new ExitException(1, Messages.UNSUPPORTED_FILE_EXT.format(e.getMessage()), e);
        }
    }

    /** {@link Builder} of {@link CommandLine} instances. */
    @NotThreadSafe
    static final class Builder {

        /** The usage message. */
        private static String USAGE = "Usage: java -jar scripp.jar [Options] inFile outFile\n\n";

        /** {@link Scripp.Options} for scripp */
        private final Scripp.Options options = new Scripp.Options();

        /** Input file. */
        private File in = null;

        /** Output file. */
        private File out = null;

        /** Default constructor. */
        public Builder() {}

        /**
         * Parses {@code args} into this builder. If {@code args} is invalid or help is requested the method throws an
         * {@link ExitException}.
         */
        public Builder args(final String[] args) {

            // Definition of command line arguments
            final OptionParser parser = new OptionParser();
            // Each OptionSpec is kept so the parsed OptionSet can be queried by spec rather than
            // by option name.
            final OptionSpec<Void> help = parser.accepts("help", "show this help message");
            // ofType(Integer.class) makes parsing fail on a non-numeric level, which ends in the
            // usage message with exit code 1.
            final OptionSpec<Integer> verbose = parser.accepts("verbose", "set verbose level").withRequiredArg()
                    .describedAs("level").ofType(Integer.class);
            final OptionSpec<String> scriptType = parser.accepts("type", "force file type").withRequiredArg()
                    .describedAs("js|css").ofType(String.class);
            final OptionSpec<String> charset = parser.accepts("charset", "set charset").withRequiredArg()
                    .describedAs("charset").ofType(String.class);
            final OptionSpec<Void> noCompression = parser.accepts("no-compression", "disable compression");
            final OptionSpec<Integer> lineBreak = parser.accepts("linebreak", "set line length").withRequiredArg()
                    .describedAs("length").ofType(Integer.class);
            final OptionSpec<Void> noMunge = parser.accepts("no-munge", "disable munge (only js code)");
            final OptionSpec<Void> preserveSemicolons = parser.accepts("preserve-semicolons",
                    "preserve all semicolons (only js code)");
            final OptionSpec<Void> noOptimization = parser.accepts("no-optimization",
                    "disable optimizations (only js code)");

            try {

                // Parsing
                final OptionSet optionSet = parser.parse(args);

                // Set options values
                if (optionSet.has(help)) {
                    // Help goes through the same catch block as parse errors so the usage text is
                    // built in one place; the message marks it for exit code 0.
                    throw new Exception("Help");
                }

                // Exactly two positional arguments, input then output, are required; any other
                // count ends in the usage message with exit code 1.
                if (optionSet.nonOptionArguments().size() != 2) {
                    throw new IllegalArgumentException();
                }

                if (optionSet.has(verbose)) {
                    options.verbose(optionSet.valueOf(verbose));
                }

                if (optionSet.has(scriptType)) {
                    // The value is upper-cased to match the enum constant names, so "js" and "JS"
                    // both work; "unknown" maps to UNKNOWN, which leaves detection to the file
                    // extensions.
                    options.scriptType(ScriptType.valueOf(optionSet.valueOf(scriptType).toUpperCase()));
                }

                if (optionSet.has(charset)) {
                    options.charset(optionSet.valueOf(charset));
                }

                // The negative flags are inverted here, so an absent flag keeps the feature on.
                options.compress(!optionSet.has(noCompression));

                if (optionSet.has(lineBreak)) {
                    options.lineBreak(optionSet.valueOf(lineBreak));
                }

                options.munge(!optionSet.has(noMunge));

                options.preserveSemicolons(optionSet.has(preserveSemicolons));

                options.optimize(!optionSet.has(noOptimization));

                // Set input/output filenames
                in = new File((String) optionSet.nonOptionArguments().get(0));
                // Positional order is fixed: the second argument is always the output path.
                out = new File((String) optionSet.nonOptionArguments().get(1));
            } catch (final Exception e) {
                // In case of non valid or help requested the usage message is built
                final StringWriter usageMessage = new StringWriter();
                usageMessage.append(USAGE);
                try {
                    // The target is an in-memory StringWriter, so the declared IOException is
                    // ignored.
                    parser.printHelpOn(usageMessage);
                } catch (final IOException ignored) {
                }

                // Throw an exit exception with usage message as content
                if (e.getMessage() == "Help") {
                    // Exit code 0 for a help request, 1 for every other failure.
                    throw new ExitException(0, usageMessage.toString());
                } else {
                    throw new ExitException(1, usageMessage.toString());
                }
            }

            // Returns this so args can be chained with build().
            return this;
        }

        /** Create a new instance of type {@link CommandLine} from the builder's state. */
        public CommandLine build() {
            // in and out stay null until args succeeds, so calling build without a prior args call
            // fails here with exit code 1.
            if (in == null) {
                throw new ExitException(1, Messages.NO_INPUT_FILE.format());
            } else if (!in.exists()) {
                // Checking here reports a missing input before Scripp creates any engine.
                throw new ExitException(1, Messages.FILE_NOT_FOUND.format(in));
            }

            if (out == null) {
                throw new ExitException(1, Messages.NO_OUTPUT_FILE.format());
            }

            return new CommandLine(this);
        }
    }

    /** Should wrap all Exceptions which must terminate {@link CommandLine}. */
    @Immutable
    static final class ExitException extends RuntimeException {

        /** Serial version UID. */
        private static final long serialVersionUID = 1L;

        /** The exit code */
        private final int exitCode;

        /** Constructor. */
        public ExitException(final int exitCode, final String message) {
            super(message);
            this.exitCode = exitCode;
        }

        /** Constructor. */
        public ExitException(final int exitCode, final String message, final Throwable cause) {
            super(message, cause);
            this.exitCode = exitCode;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // Example: "[exit 1] " followed by the standard throwable text of class name and
            // message.
            return String.format("[exit %s] %s", exitCode, super.toString());
        }

        /**
         * Returns the exit code.
         *
         * @return An {@code int} value.
         */
        public int getExitCode() {
            return exitCode;
        }

        /**
         * Writes the message and optional throwable to {@code System.out} and calls {@code System.exit(...)} with
         * {@link #getExitCode()}.
         */
        public void exit() {
            // Output goes to standard out, not standard error.
            exit(System.out);
        }

        /**
         * Writes the message and optional throwable to {@code printStream} and calls {@code System.exit(...)} with
         * {@link #getExitCode()}.
         *
         * @param printStream
         *            The {@code PrintStream}, must not be {@code null}.
         */
        public void exit(final PrintStream printStream) {

            Utils.checkNotNull(printStream, "printStream");

            // <ul><li> Message that terminates the application
            printStream.println(getMessage());

            // <li> Exit code in square brackets, e.g.: '[exit 1]'
            printStream.println("[exit " + exitCode + "]");

            // <li> Optional <i>cause</i>
            if (getCause() != null) {
                // The cause's stack trace follows the exit-code line.
                printStream.println("Caused by:");
                getCause().printStackTrace(printStream);
            }

            // </ul>
            System.exit(exitCode);
        }
    }
}
