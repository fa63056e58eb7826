package de.zalsalor.scripp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests the jobs of Scripp as the command line runs them. */
public final class CommandLineTest {

    /** The folder of the test files. */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** Writes {@code content} to the file {@code name} in {@code folder} and returns the file. */
    static File write(final TemporaryFolder folder, final String name, final String content) throws IOException {
        final File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Reads the file {@code name} of {@code folder}. */
    static String read(final TemporaryFolder folder, final String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the command line, file arguments are names in the test folder; returns the exit or null. */
    CommandLine.ExitException run(final String... args) {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-") && (i == 0 || !args[i - 1].matches("--(verbose|type|charset|linebreak)"))) {
                args[i] = new File(folder.getRoot(), args[i]).getPath();
            }
        }
        try {
            new CommandLine.Builder().args(args).build().start();
            return null;
        } catch (final CommandLine.ExitException e) {
            return e;
        }
    }

    /** Job 1: LESS to compressed CSS, missing output folders are created. */
    @Test
    public void lessIsCompiledAndCompressed() throws IOException {
        write(folder, "in/site.less",
                "@color: #ff0000;\n.box {\n  color: @color;\n  .inner { padding: 2px * 5; }\n}\n");
        assertNull(run("in/site.less", "out/deep/site.css"));
        assertEquals(".box{color:red}.box .inner{padding:10px}", read(folder, "out/deep/site.css").trim());
    }

    /** Job 2: plain CSS, with and without compression. */
    @Test
    public void cssIsCompressedUnlessDisabled() throws IOException {
        write(folder, "plain.css", ".a { color: #ffffff; }\n");
        assertNull(run("--no-compression", "plain.css", "plain.out.css"));
        assertEquals(".a {\n  color: #ffffff;\n}", read(folder, "plain.out.css").trim());
        assertNull(run("plain.css", "plain.min.css"));
        assertEquals(".a{color:#fff}", read(folder, "plain.min.css").trim());
    }

    /** Job 3: includes are resolved, then compressed with munging unless disabled. */
    @Test
    public void jsIncludesAreResolvedAndCompressed() throws IOException {
        write(folder, "lib/util.js", "function helper(someValue) {\n    return someValue * 2;\n}\n");
        write(folder, "main.js", "//#include \"lib/util.js\"\nvar x = helper(1);\n");
        assertNull(run("main.js", "main.min.js"));
        assertEquals("function helper(a){return a*2}var x=helper(1);", read(folder, "main.min.js").trim());
        assertNull(run("--no-munge", "main.js", "main.nomunge.js"));
        assertTrue(read(folder, "main.nomunge.js").contains("function helper(someValue){return someValue*2}"));
    }

    /** Job 4: a missing include and a cycle leave their comments. */
    @Test
    public void missingAndCircularIncludesLeaveComments() throws IOException {
        write(folder, "a.js", "var a = 1;\n//#include \"b.js\"\n  //#include \"gone.js\"\n");
        write(folder, "b.js", "var b = 2;\n//#include \"a.js\"\n");
        assertNull(run("--no-compression", "a.js", "out.js"));
        assertEquals("var a = 1;\n" + Messages.INCLUDE_HEADER.format("b.js") + "\nvar b = 2;\n"
                + Messages.CIRCULAR_REFERENCE.format("a.js") + "\n" + Messages.INCLUDE_FOOTER.format("b.js") + "\n"
                + Messages.FILE_NOT_FOUND_COMMENT.format("gone.js") + "\n", read(folder, "out.js"));
    }

    /** Job 5: --type forces the type where the extensions don't tell. */
    @Test
    public void typeIsForced() throws IOException {
        write(folder, "notes.txt", "var x = 1;\n");
        assertNull(run("--type", "js", "notes.txt", "out.min"));
        assertEquals("var x=1;", read(folder, "out.min").trim());
    }

    /** Job 6: one verbose line by default, none at level 0. */
    @Test
    public void verbosityControlsOutput() throws IOException {
        write(folder, "plain.css", ".a { color: red; }\n");
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            assertNull(run("--verbose", "0", "plain.css", "quiet.css"));
            assertEquals("", buffer.toString());
            assertNull(run("plain.css", "loud.css"));
        } finally {
            System.setOut(stdout);
        }
        assertEquals(Messages.VERBOSE_MSG.format("css" + Messages.COMPRESSION_INDICATOR.format(),
                new File(folder.getRoot(), "plain.css"), new File(folder.getRoot(), "loud.css")),
                buffer.toString().trim());
    }

    /** Job 7: help exits with 0, bad arguments with 1, both with the usage. */
    @Test
    public void badArgumentsPrintUsage() throws IOException {
        write(folder, "a.css", "");
        final CommandLine.ExitException help = run("--help");
        assertEquals(0, help.getExitCode());
        assertTrue(help.getMessage().startsWith("Usage: "));
        for (final String[] args : new String[][] { { "a.css" }, { "a.css", "b.css", "c.css" },
                { "--verbose", "x", "a.css", "b.css" }, { "--type", "xyz", "a.css", "b.css" } }) {
            final CommandLine.ExitException e = run(args);
            assertEquals(1, e.getExitCode());
            assertTrue(e.getMessage().startsWith("Usage: "));
        }
    }

    /** Job 8: errors end with their message and exit code 1. */
    @Test
    public void errorsExitWithMessage() throws IOException {
        assertEquals(Messages.FILE_NOT_FOUND.format(new File(folder.getRoot(), "none.less")),
                run("none.less", "x.css").getMessage());

        write(folder, "notes.txt", "");
        assertEquals(Messages.UNSUPPORTED_FILE_EXT.format(Messages.UNKNOWN_FILE_TYPES.format("notes.txt", "out.min")),
                run("notes.txt", "out.min").getMessage());
        assertFalse(new File(folder.getRoot(), "out.min").exists());

        write(folder, "bad.less", ".a { color: @missing;\n");
        final CommandLine.ExitException less = run("--no-compression", "bad.less", "bad.css");
        assertEquals(Messages.LESS_EXCEPTION.format(), less.getMessage());
        assertEquals(com.asual.lesscss.LessException.class, less.getCause().getClass());
        // Deep nesting overflows the engine's stack; that Error is reported like invalid LESS.
        final String deep = new String(new char[3000]).replace('\0', '(');
        write(folder, "deep.less", "@a: " + deep + "1" + deep.replace('(', ')') + ";\n.x { width: @a; }\n");
        assertEquals(Messages.LESS_EXCEPTION.format(), run("--no-compression", "deep.less", "deep.css").getMessage());

        write(folder, "a.js", "var a = 1;\n");
        final File dir = folder.newFolder("dir.js");
        final CommandLine.ExitException js = run("a.js", "dir.js");
        assertEquals(Messages.CANT_WRITE_FILE.format(dir), js.getMessage());
        assertEquals(1, js.getExitCode());
    }
}
