package de.zalsalor.scripp;

import static de.zalsalor.scripp.Utils.checkNotNull;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * This class compresses CSS and JavaScript files with the YUI Compressor. The compressor brings its own Rhino, so
 * its classes are stored under the prefix {@value #PREFIX} and loaded by a {@link PrefixClassLoader}.
 */
@Immutable
public final class YuiCompressor {

    /** The prefix of the YUI Compressor's classes. */
    private static final String PREFIX = "yui.";

    /** The name of the YUI Compressor's main class. */
    private static final String MAIN_CLASS = "com.yahoo.platform.yui.compressor.YUICompressor";

    /** The YUI Compressor's {@code main(String[])} method. */
    private final Method mainMethod;

    /**
     * Static factory method to create a new instance of {@link YuiCompressor}.
     *
     * @return A {@link YuiCompressor} instance or {@code null} on error.
     * @see #run(Scripp.Options, File, File)
     */
    @Utils.MayReturnNull
    public static YuiCompressor newInstance() {
        try {
            final Class<?> type = new PrefixClassLoader(PREFIX).loadClass(MAIN_CLASS);
            return new YuiCompressor(type.getMethod("main", String[].class));
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates an instance of {@link YuiCompressor}.
     *
     * @see #newInstance()
     */
    private YuiCompressor(final Method mainMethod) {
        this.mainMethod = mainMethod;
    }

    /**
     * Compresses {@code in} to {@code out}, both may be the same file.
     *
     * @param options
     *            The options, must not be {@code null}.
     * @param in
     *            Input file, must not be {@code null}.
     * @param out
     *            Output file, must not be {@code null}.
     * @throws YuiCompressorException
     *             If the YUI Compressor can't be invoked or fails.
     * @see Scripp.Options#buildYuiArgs()
     */
    public void run(final Scripp.Options options, final File in, final File out) {
        checkNotNull(options, "options");
        checkNotNull(in, "in");
        checkNotNull(out, "out");

        final List<String> args = options.buildYuiArgs();
        args.add("-o");
        args.add(out.getPath());
        args.add(in.getPath());

        try {
            mainMethod.invoke(null, (Object) args.toArray(new String[args.size()]));
        } catch (final Exception e) {
            throw new YuiCompressorException(e);
        }
    }
}
