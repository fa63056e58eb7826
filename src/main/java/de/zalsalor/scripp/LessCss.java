package de.zalsalor.scripp;

import com.asual.lesscss.LessEngine;
import com.asual.lesscss.LessException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import net.jcip.annotations.Immutable;

import org.apache.commons.logging.Log;
import org.mozilla.javascript.Context;

/**
 * This class compiles Less-CSS files to CSS files. It uses the lesscss-java class {@link LessEngine}.
 */
@Immutable
public final class LessCss {

    /**
     * Instance of the {@code LessEngine}.
     * <p>
     * <i>Implementation note:</i> the engine may be loaded by a separate class
     * loader, so it is only referenced as {@code Object}.
     */
    private final Object lessEngine;

    /**
     * Instance of the {@code LessEngine.compile(File, File)} method.
     * <p>
     * <i>Implementation note:</i> the method is invoked reflectively because
     * the engine may be loaded by a separate class loader.
     */
    private final Method compileMethod;

    /**
     * Static factory method to create a new instance of {@link LessCss}.
     *
     * @return A {@link LessCss} instance or {@code null} on error.
     * @see #compile(File, File)
     */
    @Utils.MayReturnNull
    public static LessCss newInstance() {
        // Any failure while locating or loading the engine is printed and yields null instead of
        // propagating, so callers must allow for a null instance.
        try {

            // Locations of Scripp and dependent libraries
            final URL scripp = LessCss.class.getProtectionDomain().getCodeSource().getLocation();
            final URL less = LessEngine.class.getProtectionDomain().getCodeSource().getLocation();
            final URL rhino = Context.class.getProtectionDomain().getCodeSource().getLocation();
            final URL commonLog = Log.class.getProtectionDomain().getCodeSource().getLocation();

            // Use normal class loading if Scripp is running as single jar
            final ClassLoader classLoader;
            // Equal code-source locations mean all classes come from one jar, so the normal loader
            // already sees the engine and its dependencies.
            if (scripp.equals(less)) {
                classLoader = LessCss.class.getClassLoader();
            } else {
                // Otherwise load lesscss-java, Rhino and Commons Logging in an
                // isolated class loader without parent
                classLoader = new URLClassLoader(new URL[] { less, rhino, commonLog }, null);
            }

            // Create new instance of LessEngine
            final Class<?> type = classLoader.loadClass(LessEngine.class.getName());
            // The class comes from the chosen loader and may differ from the LessEngine imported
            // here, which is why the instance is held as Object and used reflectively.
            final Object instance = type.newInstance();

            // Save LessEngine.compile(File, File) method
            final Method method = type.getDeclaredMethod("compile", File.class, File.class);

            return new LessCss(instance, method);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates an instance of {@link LessCss}.
     *
     * @see #newInstance()
     */
    private LessCss(final Object lessEngine, final Method compileMethod) {
        this.lessEngine = lessEngine;
        this.compileMethod = compileMethod;
    }

    /**
     * Compiles {@code in} to {@code out}.
     *
     * @param in
     *            Input file, must not be {@code null}.
     * @param out
     *            Output file, must not be {@code null}.
     * @throws LessException
     * @throws IOException
     * @see #newInstance()
     */
    public void compile(final File in, final File out) throws LessException, IOException {
        try {
            // Reflection wraps anything the engine throws in InvocationTargetException; the cause
            // is unwrapped below so callers see the LessException or IOException itself. A
            // LessException of the engine's own class loader is copied into this loader's class;
            // any other cause is wrapped in a LessException.
            compileMethod.invoke(lessEngine, in, out);
        } catch (final InvocationTargetException e) {

            // Investigate cause
            final Throwable cause = e.getCause();
            if (cause instanceof LessException) {
                // the cause was a LessException
                throw (LessException) cause;
            } else if (cause.getClass().getName().equals(LessException.class.getName())) {
                throw new LessException(cause.getMessage(), cause.getCause());
            } else if (cause instanceof IOException) {
                // the cause was an IOException
                throw (IOException) cause;
            }
            // any other failure of the engine, e.g. a StackOverflowError, is reported as well
            throw new LessException(cause);
        } catch (final Exception ignored) {
        }
    }
}
