/*
 * Walks one plugin through its life in a container named "example". main starts the container on a
 * new temp folder, deploy compiles the Greeter source into greeter.jar there, and a PluginHolder
 * serves it. The jar is then rebuilt, deleted, and the container shut down. The container is
 * started with a negative scan interval, which per PluginContainerParameters means scans run only
 * on refresh and on directory changes, so each change to the folder is followed by refresh(true).
 */
import ch.ethz.cisd.hotdeploy.PluginContainer;
import ch.ethz.cisd.hotdeploy.PluginContainerParameters;
import ch.ethz.cisd.hotdeploy.PluginHolder;
import ch.ethz.cisd.hotdeploy.ScriptPluginTester;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;

/**
 * The caller's part: starts a container on a new folder, deploys a plugin built from source, updates
 * it, deletes it and shuts the container down. The plugin supplies the text given as first
 * argument (default: "Hello"), which the holder hands to its constructor.
 */
public class HotDeployExample
{
    /**
     * A format template: %s becomes the body of get(), so the expression "text" returns the
     * constructor argument unchanged.
     */
    private static final String SOURCE = "package example;\n"
            + "@ch.ethz.cisd.hotdeploy.PluginInfo(name = \"greeter\", pluginType = java.util.function.Supplier.class)\n"
            + "public class Greeter implements java.util.function.Supplier<String> {\n"
            + "  private final String text;\n"
            + "  public Greeter(String text) { this.text = text; }\n"
            + "  public String get() { return %s; }\n}\n";

    public static void main(String[] args) throws Exception
    {
        final String text = (args.length > 0) ? args[0] : "Hello";
        final File pluginDir = Files.createTempDirectory("plugins").toFile();
        final PluginContainer container = PluginContainer.initHotDeployment("example",
                new PluginContainerParameters().pluginDirs(pluginDir).scanIntervalMillis(-1));
        System.out.println("1. Container started on a new folder.");

        final File jar = deploy(pluginDir, "text");
        container.refresh(true);
        System.out.println("2. Plugin jar " + jar.getName() + " copied into the folder.");

        final PluginHolder<Supplier> holder =
                new PluginHolder<Supplier>(container, "greeter", Supplier.class, text);
        System.out.println("3. The plugin supplies: " + holder.tryGetInstance().get());

        final long before = jar.lastModified();
        // Both builds are copied as greeter.jar; the new one is stamped 10 seconds past the old,
        // so its last-modified time differs from the one recorded at the last load even on a
        // coarse file-system clock.
        deploy(pluginDir, "text.toUpperCase() + \"!\"").setLastModified(before + 10000);
        container.refresh(true);
        // With the default argument this prints "HELLO!".
        System.out.println("4. The new version supplies: " + holder.tryGetInstance().get());

        jar.delete();
        container.refresh(true);
        System.out.println("5. Jar deleted; the holder is "
                + ((holder.tryGetInstance() == null) ? "empty." : "not empty."));

        PluginContainer.shutdown("example");
        FileUtils.deleteDirectory(pluginDir);
        System.out.println("6. Container shut down.");
    }

    /** Builds a version of the plugin whose get() returns <var>expression</var>. */
    private static File deploy(File pluginDir, String expression)
    {
        try (ScriptPluginTester tester = new ScriptPluginTester())
        {
            // A null result means the source failed to compile or load; the tester's error message
            // goes into the exception.
            if (tester.tryCompileAndLoadFromString(String.format(SOURCE, expression)) == null)
            {
                throw new IllegalStateException(tester.getErrorMessage());
            }
            return tester.copyPluginJar(pluginDir, "greeter.jar");
        }
    }
}
