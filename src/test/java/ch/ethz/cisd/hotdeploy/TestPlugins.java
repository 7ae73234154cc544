package ch.ethz.cisd.hotdeploy;

import static org.junit.Assert.assertNotNull;

import java.io.File;

/**
 * Builds plugin jars from source strings with {@link ScriptPluginTester} for the tests.
 */
final class TestPlugins
{
    static final String ALPHA_INFO =
            "@ch.ethz.cisd.hotdeploy.PluginInfo(name = \"alpha\", pluginType = java.util.function.Supplier.class, majorVersion = 2, minorVersion = 3)";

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

    /** Compiles <var>source</var> and copies the plugin jar to <var>dir</var> as <var>name</var>. */
    static File deploy(File dir, String name, String source)
    {
        try (ScriptPluginTester tester = new ScriptPluginTester())
        {
            assertNotNull(tester.getErrorMessage(), tester.tryCompileAndLoadFromString(source));
            return tester.copyPluginJar(dir, name);
        }
    }

    /** Overwrites the jar <var>name</var> in <var>dir</var> and sets its time forward. */
    static File redeploy(File dir, String name, String source)
    {
        final File jar = new File(dir, name);
        final long before = jar.lastModified();
        deploy(dir, name, source).setLastModified(before + 10000);
        return jar;
    }
}
