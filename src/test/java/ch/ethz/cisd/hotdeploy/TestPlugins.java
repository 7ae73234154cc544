package ch.ethz.cisd.hotdeploy;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Builds plugin jars from source strings with {@link ScriptPluginTester} for the tests.
 */
final class TestPlugins
{
    static final String ALPHA_INFO =
            "@ch.ethz.cisd.hotdeploy.PluginInfo(name = \"alpha\", pluginType = java.util.function.Supplier.class, majorVersion = 2, minorVersion = 3)";

    static final String MESSAGE = "p/msg.txt";

    private TestPlugins()
    {
    }

    /**
     * Returns the source of class <code>p.</code><var>simpleName</var>, a
     * <code>Supplier&lt;String&gt;</code> with <var>annotation</var> that supplies
     * <var>value</var>, or the argument of its <code>(String)</code> constructor.
     */
    static String supplier(String simpleName, String annotation, String value)
    {
        return "package p;\n" + annotation + "\npublic class " + simpleName
                + " implements java.util.function.Supplier<String> {\n"
                + "  private final String value;\n" + "  public " + simpleName + "() { this(\""
                + value + "\"); }\n" + "  public " + simpleName
                + "(String value) { this.value = value; }\n"
                + "  public String get() { return value; }\n}\n";
    }

    /** Returns the source of <code>p.A</code>, plugin "alpha", which supplies <var>value</var>. */
    static String alpha(String value)
    {
        return supplier("A", ALPHA_INFO, value);
    }

    /** Returns parameters for a container that scans only on refresh. */
    static PluginContainerParameters manual(File... dirs)
    {
        return new PluginContainerParameters().pluginDirs(dirs).scanIntervalMillis(-1);
    }

    /** Compiles <var>source</var> and copies the plugin jar to <var>dir</var> as <var>name</var>. */
    static File deploy(File dir, String name, String source)
    {
        return deploy(dir, name, source, null);
    }

    /**
     * Compiles <var>source</var> and copies the plugin jar to <var>dir</var> as <var>name</var>.
     * Unless <var>message</var> is <code>null</code>, the jar holds it as resource
     * <code>p/msg.txt</code>.
     */
    static File deploy(File dir, String name, String source, String message)
    {
        try (ScriptPluginTester tester = new ScriptPluginTester())
        {
            if (message != null)
            {
                tester.addContent(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)),
                        MESSAGE);
            }
            assertNotNull(tester.getErrorMessage(), tester.tryCompileAndLoadFromString(source));
            return tester.copyPluginJar(dir, name);
        }
    }

    /** Overwrites the jar <var>name</var> in <var>dir</var> and sets its time forward. */
    static File redeploy(File dir, String name, String source, String message)
    {
        final File jar = new File(dir, name);
        final long before = jar.lastModified();
        deploy(dir, name, source, message).setLastModified(before + 10000);
        return jar;
    }

    static String text(byte[] bytes)
    {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
