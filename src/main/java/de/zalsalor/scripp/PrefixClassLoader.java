package de.zalsalor.scripp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * This Class Loader loads a class preferably from the resource of the class
 * name with the specified prefix, otherwise from the resource of the plain
 * class name.
 */
@ThreadSafe
public final class PrefixClassLoader extends ClassLoader {

    /**
     * The prefix prepended to class names when looking up the class data.
     */
    private final String prefix;

    /**
     * Here all already loaded classes were stored, to reduce the effort that is
     * necessary for loading.
     */
    private final HashMap<String, Class<?>> classCache;

    /**
     * Creates a {@link PrefixClassLoader} from the given prefix. The prefix is
     * preceded to all classes that have to be loaded with this class loader. If
     * the prefixed class cannot be found the normal class is loaded.
     *
     * @param prefix
     *            The prefix to load. Must not be {@code null}.
     */
    public PrefixClassLoader(final String prefix) {
        // Every lookup prepends the prefix verbatim, so an empty prefix tries the plain name
        // twice.
        Utils.checkNotNull(prefix, "prefix");

        this.prefix = prefix;
        // The map is guarded only by the synchronized loadClass.
        classCache = new HashMap<String, Class<?>>();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized Class<?> loadClass(final String className, final boolean resolveIt) throws ClassNotFoundException {

        Utils.checkNotNull(className, "className");

        // Check cache for class
        if (classCache.containsKey(className)) {
            // A cached class is returned as is, whatever resolveIt asks for this time.
            return classCache.get(className);
        }

        // Get class data
        final byte[] classData = loadClassData(className);

        // If no data found delegate to system class loader
        if (classData == null) {
            // No data for either name, or a java.* class, delegates to the system class loader.
            return findSystemClass(className);
        }

        // Check if the class is created
        final Class<?> result = defineClass(className, classData, 0, classData.length);
        if (result == null) {
            // defineClass normally throws on bad data; the null check turns an unexpected null
            // result into a ClassFormatError.
            throw new ClassFormatError(className);
        }

        // Resolve result
        if (resolveIt) {
            resolveClass(result);
        }

        // Insert into class cache
        classCache.put(className, result);

        // Each name is defined once by this loader and then served from the cache.
        return result;
    }

    /**
     * Loads the data of a given class name.
     *
     * @param className
     *            The name of the class to load.
     * @return A {@code byte[]} blob.
     */
    @Utils.MayReturnNull
    private byte[] loadClassData(final String className) {

        // SE libraries are left to the system class loader
        if (className.startsWith("java.")) {
            // Classes in java.* cannot be defined by a custom loader (defineClass throws
            // SecurityException), so they are never read here.
            return null;
        }

        // The prefixed resource is tried first. With prefix "p." and class "a.B" that is
        // "/p/a/B.class", then "/a/B.class". If neither exists the stream is null, and the
        // resulting exception is caught below.
        try {
            // Create input stream from class name
            final InputStream in = getCustomInputStreamFromClassName(className);

            // Create outputstream from the inputstream
            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Read input stream content and write it to outut stream
            final byte[] buffer = new byte[1024];
            int readBytes;
            // read returns -1 at end of stream, which ends the loop.
            while ((readBytes = in.read(buffer)) > 0) {
                out.write(buffer, 0, readBytes);
            }

            // Create byte array from the output stream
            final byte[] byteData = out.toByteArray();

            // Close both streams
            in.close();
            out.close();

            return byteData;
        } catch (final Exception e) {
            // Any read failure counts as "no data", so the class is delegated to the system
            // loader.
            return null;
        }
    }

    /** Tries to get the inputstream through {@link #getInputStreamFromClassName(String)}. */
    @Utils.MayReturnNull
    private InputStream getCustomInputStreamFromClassName(final String className) {

        // Try to fetch the inputstream from the prefixed class name
        final InputStream in = getInputStreamFromClassName(prefix + className);

        // If input stream's not null, return it, otherwise get it from the class name itself
        return in != null ? in : getInputStreamFromClassName(className);
    }

    /** Get the inputstream from the given classname and the corresponding file. */
    @Utils.MayReturnNull
    private InputStream getInputStreamFromClassName(final String className) {
        // Get the class files
        return getClass().getResourceAsStream("/" + className.replace('.', '/') + ".class");
    }
}
