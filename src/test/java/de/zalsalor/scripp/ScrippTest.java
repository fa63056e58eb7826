/*
 * Calls Scripp.of(options).process(in, out) directly, writing inputs and reading outputs in a
 * TemporaryFolder through CommandLineTest's static write and read helpers. The tests check LESS
 * compiling with and without compression, which exception type each failure raises, how
 * ScriptType.ofFiles picks a type from the two extensions, how Scripp.Options maps to the
 * compressor's arguments, and how nested includes resolve.
 */
package de.zalsalor.scripp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.asual.lesscss.LessException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests the library call and the rules the jobs rest on. */
public final class ScrippTest {

    /** The folder of the test files. */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** Job 9: the library call, with and without compression. */
    @Test
    public void libraryCallCompilesLess() throws IOException, LessException {
        final File in = CommandLineTest.write(folder, "site.less", "@w: 4px;\n.a { .b { width: @w + 1; } }\n");
        // Without compression the nested rule comes out flattened to ".a .b" and "@w + 1" is
        // evaluated, so 4px becomes 5px.
        Scripp.of(new Scripp.Options().noCompression()).process(in, new File(in.getParentFile(), "site.css"));
        assertEquals(".a .b {\n  width: 5px;\n}", CommandLineTest.read(folder, "site.css").trim());
        // verbose(0) only silences output; compression stays on, giving the minified form of the
        // same rule.
        Scripp.of(new Scripp.Options().verbose(0)).process(in, new File(in.getParentFile(), "site.min.css"));
        assertEquals(".a .b{width:5px}", CommandLineTest.read(folder, "site.min.css").trim());
    }

    /** Job 9: invalid LESS reaches the caller as this loader's LessException, missing input as ScrippException. */
    @Test
    public void libraryCallReportsFailures() throws IOException {
        final File bad = CommandLineTest.write(folder, "bad.less", ".a { color: @missing;\n");
        try {
            // Invalid LESS must escape process as a LessException; reaching fail() means nothing
            // was thrown.
            Scripp.of(new Scripp.Options().noCompression()).process(bad, new File(bad.getParentFile(), "bad.css"));
            fail();
        } catch (final LessException e) {
            // Only a non-empty message is required, so the test does not depend on the LESS
            // engine's wording.
            assertTrue(e.getMessage().length() > 0);
        }
        try {
            // The missing input is passed with bad.less as the output, and the LessException catch
            // fails the test, so the missing file must be reported as a ScrippException rather
            // than surfacing as a compile error.
            Scripp.of(new Scripp.Options()).process(new File(bad.getParentFile(), "none.css"), bad);
            fail();
        } catch (final ScrippException e) {
            assertEquals(Messages.FILE_NOT_FOUND.format(new File(bad.getParentFile(), "none.css")), e.getMessage());
        } catch (final LessException e) {
            fail();
        }
    }

    /** The input's extension decides before the output's; neither known gives UNKNOWN. */
    @Test
    public void typeDetectionPrefersInput() {
        assertEquals(ScriptType.CSS, ScriptType.ofFiles(new File("a.LESS"), new File("b.js")));
        assertEquals(ScriptType.JS, ScriptType.ofFiles(new File("a.txt"), new File("b.min.js")));
        // "a" has no extension and "b." has an empty one, so neither file tells the type.
        assertEquals(ScriptType.UNKNOWN, ScriptType.ofFiles(new File("a"), new File("b.")));
    }

    /** The compressor's arguments follow the options. */
    @Test
    public void yuiArgsFollowOptions() {
        // Default options add no arguments at all.
        assertEquals(Collections.emptyList(), new Scripp.Options().buildYuiArgs());
        assertEquals(asList("--verbose", "--type", "js", "--charset", "UTF-8", "--line-break", "80", "--nomunge",
                "--preserve-semi", "--disable-optimizations"), new Scripp.Options().verbose(2).forceJs()
                .charset("UTF-8").lineBreak(80).noMunge().preserveSemicolons().disableOptimization().buildYuiArgs());
        // verbose(1) and lineBreak(0) add nothing, unlike verbose(2) and lineBreak(80) above; only
        // forceCss contributes.
        assertEquals(asList("--type", "css"), new Scripp.Options().verbose(1).forceCss().lineBreak(0).buildYuiArgs());
    }

    /** Nested includes are resolved relative to each including file. */
    @Test
    public void nestedIncludesAreRelative() throws IOException, LessException {
        CommandLineTest.write(folder, "lib/deep/c.js", "var c;\n");
        CommandLineTest.write(folder, "lib/b.js", "//#include \"deep/c.js\"\n");
        // The tab before the first include still matches the include pattern, while "// #include"
        // has a space after the slashes, so it is copied through unchanged; "deep/c.js" resolves
        // against lib/, the folder of b.js.
        final File in = CommandLineTest.write(folder, "a.js", "\t//#include \"lib/b.js\"\n// #include \"x.js\"\n");
        Scripp.of(new Scripp.Options().noCompression().verbose(0)).process(in, new File(in.getParentFile(), "o.js"));
        assertEquals(Messages.INCLUDE_HEADER.format("lib/b.js") + "\n" + Messages.INCLUDE_HEADER.format("deep/c.js")
                + "\nvar c;\n" + Messages.INCLUDE_FOOTER.format("deep/c.js") + "\n"
                + Messages.INCLUDE_FOOTER.format("lib/b.js") + "\n// #include \"x.js\"\n",
                CommandLineTest.read(folder, "o.js"));
    }
}
