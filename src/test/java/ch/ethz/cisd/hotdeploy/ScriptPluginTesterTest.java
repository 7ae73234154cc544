/*
 * These tests check PluginTester and ScriptPluginTester. PluginTester inspects a single plugin
 * jar, reports its class, annotation data and constructors, and builds instances.
 * ScriptPluginTester compiles Java source from a string, a file or a folder into a plugin jar and
 * can add extra resources to it. Failures are reported as null results together with error
 * messages instead of exceptions. Each tester is closed after use, and after closing its accessors
 * throw.
 */
package ch.ethz.cisd.hotdeploy;

import static ch.ethz.cisd.hotdeploy.TestPlugins.alpha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import javax.tools.Diagnostic;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptPluginTesterTest
{
    /** A plugin that supplies the resources <code>p/msg.txt</code> and <code>p/add.txt</code>. */
    private static final String RESOURCE_READER = "package p;\n"
            + "public class Z implements java.util.function.Supplier<String> {\n"
            + "  public String get() {\n    try {\n"
            + "      return new String(getClass().getResourceAsStream(\"msg.txt\").readAllBytes())\n"
            + "          + new String(getClass().getResourceAsStream(\"add.txt\").readAllBytes());\n"
            + "    } catch (java.io.IOException ex) { throw new RuntimeException(ex); }\n  }\n}\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void pluginTesterChecksJar() throws Exception
    {
        final File dir = temp.newFolder();
        final File jar = TestPlugins.deploy(dir, "a.jar", alpha("a"));
        final File jarB = TestPlugins.deploy(dir, "b.jar", TestPlugins.supplier("B", "", "b"));
        // With the flag true the jar must carry @PluginInfo; further down, b.jar passes with false
        // but fails with true.
        final PluginTester tester = new PluginTester(jar, true);

        assertEquals("p.A", tester.getPluginClass().getName());
        assertEquals("p.A", tester.getPluginClassname());
        assertEquals("alpha", tester.getPluginName());
        assertEquals(3, tester.tryGetPluginInfo().minorVersion());
        assertEquals(jar, tester.getPluginArchive());
        assertEquals("x", tester.tryCreatePlugin(Supplier.class, "x").get());
        assertTrue(tester.hasConstructor(String.class));
        assertFalse(tester.hasConstructor(Integer.class));
        // No call has failed yet, so the error text is empty.
        assertEquals("", tester.getErrorMessages());

        // Each failed creation returns null and appends one line to the error messages in call
        // order: first the Integer constructor that p.A lacks, then the Runnable interface it does
        // not implement.
        assertNull(tester.tryCreatePlugin(Supplier.class, 42));
        assertNull(tester.tryCreatePlugin(Runnable.class));
        final String[] errors = tester.getErrorMessages().split("\n");
        assertEquals(2, errors.length);
        assertTrue(errors[0], errors[0].endsWith("(constructor not found)."));
        assertEquals("Class 'p.A' does not implement interface 'java.lang.Runnable'.", errors[1]);

        tester.close();
        try
        {
            tester.getPluginClass();
            fail("closed");
        } catch (IllegalStateException ex)
        {
        }
        assertEquals("p.B", new PluginTester(jarB, false).getPluginClassname());
        try
        {
            new PluginTester(jarB, true);
            fail("p.B has no @PluginInfo");
        } catch (IllegalArgumentException ex)
        {
        }
    }

    @Test
    public void compilesPluginsFromStringFileAndFolder() throws Exception
    {
        final File tempRoot = temp.newFolder();
        // The tester works inside the given tempRoot; once it is closed the folder is empty, so
        // closing removes its work files.
        try (ScriptPluginTester fromString = new ScriptPluginTester(tempRoot, true))
        {
            assertEquals("s", fromString.tryCompileAndCreateFromString(alpha("s"), Supplier.class)
                    .get());
            assertEquals("alpha", fromString.getPluginTester().getPluginName());
            // Without an explicit name the copied jar is named after the plugin class, giving
            // p.A.jar.
            assertEquals("p.A.jar", fromString.copyPluginJar(temp.getRoot()).getName());
        }
        assertEquals(0, tempRoot.list().length);

        final File javaFile = temp.newFile("A.java");
        FileUtils.writeStringToFile(javaFile, alpha("f"), StandardCharsets.UTF_8);
        try (ScriptPluginTester fromFile = new ScriptPluginTester())
        {
            // compile returns true on success, and getLastClassName then names the compiled class.
            assertTrue(fromFile.compile(fromFile.tryGetFileObjectForFile(javaFile)));
            assertEquals("p.A", fromFile.getLastClassName());
            assertEquals("f", fromFile.tryLoadPlugin().tryCreatePlugin(Supplier.class).get());
        }

        final File folder = temp.newFolder("src");
        FileUtils.writeStringToFile(new File(folder, "p/Z.java"), RESOURCE_READER,
                StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(folder, "p/msg.txt"), "folder+",
                StandardCharsets.UTF_8);
        final File added = temp.newFile();
        FileUtils.writeStringToFile(added, "file", StandardCharsets.UTF_8);
        try (ScriptPluginTester fromFolder = new ScriptPluginTester())
        {
            // The added file goes into the jar as p/add.txt beside the folder's p/msg.txt; Z joins
            // the two, giving "folder+" plus "file".
            fromFolder.addFile(added, "p/add.txt");
            assertEquals("folder+file", fromFolder.tryCompileAndLoadFromFiles(folder)
                    .tryCreatePlugin(Supplier.class).get());
        }
        try (ScriptPluginTester withContent = new ScriptPluginTester())
        {
            // Content from a stream ends up under the given path just like a file, so Z now
            // returns "folder+content".
            withContent.addContent(new ByteArrayInputStream("content".getBytes()), "p/add.txt");
            assertEquals("folder+content",
                    withContent.tryCompileAndCreateFromFiles(folder, Supplier.class).get());
        }
    }

    @Test
    public void reportsCompileErrors()
    {
        try (ScriptPluginTester tester = new ScriptPluginTester())
        {
            // A syntax error yields null and an ERROR diagnostic, and no plugin tester exists, so
            // getPluginTester throws.
            assertNull(tester.tryCompileAndLoadFromString("package p; public class E { int x = ; }"));
            assertTrue(tester.getErrorMessage(), tester.getErrorMessage().contains("error"));
            assertEquals(Diagnostic.Kind.ERROR, tester.getDiagnostics().get(0).getKind());
            try
            {
                tester.getPluginTester();
                fail("no plugin");
            } catch (IllegalStateException ex)
            {
            }
        }
        try (ScriptPluginTester tester = new ScriptPluginTester())
        {
            // The source has no class declaration, so no plugin is created and the error message
            // says why.
            assertNull(tester.tryCompileAndCreateFromString("int x = 1;", Supplier.class));
            assertEquals("No class declaration found in source code.", tester.getErrorMessage());
        }
        try (ScriptPluginTester tester = new ScriptPluginTester())
        {
            // The source compiles and loads, but A does not implement Runnable, so creation
            // returns null while the plugin tester still exists.
            assertNull(tester.tryCompileAndCreateFromString(alpha("a"), Runnable.class));
            assertNotNull(tester.getPluginTester());
            assertTrue(tester.getErrorMessage().contains("does not implement"));
        }
    }
}
