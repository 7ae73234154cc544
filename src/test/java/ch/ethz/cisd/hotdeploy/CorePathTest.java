/*
 * Checks the shortest path from source string to served plugin: the supplier is deployed before
 * the container starts, and the container must serve it by its PluginInfo name without any
 * refresh. shutdownAll after each test frees the name "core" again.
 */
package ch.ethz.cisd.hotdeploy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorePathTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void shutdown()
    {
        PluginContainer.shutdownAll();
    }

    @Test
    public void containerServesPluginBuiltFromSourceString() throws Exception
    {
        final File dir = temp.newFolder();
        TestPlugins.deploy(dir, null, TestPlugins.supplier("A", TestPlugins.ALPHA_INFO, "a"));
        final PluginContainer container =
                PluginContainer.initHotDeployment("core", new PluginContainerParameters()
                        .pluginDirs(dir).scanIntervalMillis(-1));

        // The name "alpha" comes from ALPHA_INFO, the class name p.A from the source.
        assertEquals("p.A", container.tryGetPluginClassname("alpha"));
        assertEquals("a", container.tryCreatePlugin("alpha", Supplier.class).get());
    }
}
