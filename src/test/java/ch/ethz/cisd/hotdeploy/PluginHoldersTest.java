/*
 * These tests check four wrappers that follow a shared PluginContainer: a holder of one current
 * instance, a factory of new instances, a provider of plugin metadata and a map holder with one
 * instance per plugin. Each test gets a fresh temporary folder and a container named "holders".
 * The test compiles jars into that folder, replaces them or deletes them, and then calls
 * refresh(true). The assertions then check that every wrapper reflects the container's new state,
 * and the events list collects what listeners receive. The After step shuts down all containers
 * between tests.
 */
package ch.ethz.cisd.hotdeploy;

import static ch.ethz.cisd.hotdeploy.TestPlugins.alpha;
import static ch.ethz.cisd.hotdeploy.TestPlugins.manual;
import static ch.ethz.cisd.hotdeploy.TestPlugins.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginHoldersTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File dir;

    private PluginContainer container;

    private final List<PluginEvent> events = new ArrayList<PluginEvent>();

    /**
     * Appends each event in arrival order, so tests can count events and look at a given one by
     * its position.
     */
    private final PluginEventListener recorder = new PluginEventListener()
        {
            @Override
            public void pluginChanged(PluginEvent event)
            {
                events.add(event);
            }
        };

    @Before
    public void startContainer() throws Exception
    {
        dir = temp.newFolder();
        // manual sets a negative scan interval, so the container only sees jar changes when a test
        // calls refresh; this keeps the event counts fixed.
        container = PluginContainer.initHotDeployment("holders", manual(dir));
    }

    @After
    public void shutdown()
    {
        PluginContainer.shutdownAll();
    }

    @Test
    public void holderKeepsCurrentInstance()
    {
        // byName looks the plugin up by its annotated name, while byClassname uses the class name
        // (flag true) and passes "c" to the String constructor, as the assertion on "c" below
        // shows.
        final PluginHolder<Supplier> byName =
                new PluginHolder<Supplier>(container, "alpha", Supplier.class);
        final PluginHolder<Supplier> byClassname =
                new PluginHolder<Supplier>(container, "p.A", true, Supplier.class, "c");
        byName.addListener(recorder);
        // No jar is deployed yet, so the holder has no instance and returns null rather than
        // throwing.
        assertNull(byName.tryGetInstance());

        final File jar = TestPlugins.deploy(dir, "a.jar", alpha("one"), "first");
        // Refreshing through one holder refreshes the shared container, so byClassname also sees
        // the plugin without its own refresh.
        byName.refresh(true);
        final Supplier<?> first = byName.tryGetInstance();
        assertEquals("one", first.get());
        assertEquals("c", byClassname.tryGetInstance().get());
        assertEquals("first", text(byName.tryGetResource(TestPlugins.MESSAGE)));

        TestPlugins.redeploy(dir, "a.jar", alpha("two"), "second");
        // The refresh goes through the other holder, yet byName changes too; the new instance
        // comes from a different Class object, so the jar was loaded anew.
        byClassname.refresh(true);
        assertEquals("two", byName.tryGetInstance().get());
        assertNotSame(first.getClass(), byName.tryGetInstance().getClass());
        assertEquals("second", text(byClassname.tryGetResource(TestPlugins.MESSAGE)));

        assertTrue(jar.delete());
        byName.refresh(true);
        assertNull(byName.tryGetInstance());
        assertNull(byClassname.tryGetInstance());
        // byName alone carries the listener, and it records three events: the first load, the
        // replacement and the deletion, in that order.
        assertEquals(3, events.size());
        assertTrue(events.get(2).isUnregistrationEvent());
    }

    @Test
    public void factoryCreatesNewInstances()
    {
        TestPlugins.deploy(dir, "a.jar", alpha("one"));
        container.refresh(true);
        // The default arguments { "default" } are used by createInstance() with no arguments;
        // byClassname has none, so its default call uses the no-argument constructor.
        final PluginFactory<Supplier> byName = new PluginFactory<Supplier>(container, "alpha",
                false, Supplier.class, new Object[] { "default" });
        final PluginFactory<Supplier> byClassname = new PluginFactory<Supplier>(container, "p.A",
                true, Supplier.class, new Object[0]);

        assertEquals("default", byName.createInstance().get());
        // Each call builds a separate object.
        assertNotSame(byName.createInstance(), byName.createInstance());
        assertEquals("given", byName.createInstance("given").get());
        // With no arguments this picks the no-argument constructor, which supplies the value
        // compiled into the source, "one".
        assertEquals("one", byName.createInstanceWithConstructorArguments().get());
        assertEquals("one", byClassname.createInstanceWithDefaultConstructorArguments().get());
        assertEquals("given", byClassname.createInstanceWithConstructorArguments("given").get());
    }

    @Test
    public void infoProviderTellsOfPlugin()
    {
        final File jarA = TestPlugins.deploy(dir, "a.jar", alpha("one"));
        final File jarB = TestPlugins.deploy(dir, "b.jar", TestPlugins.supplier("B", "", "b"));
        container.refresh(true);
        final PluginInfoProvider byName = new PluginInfoProvider(container, "alpha");
        final PluginInfoProvider byClassname = new PluginInfoProvider(container, "p.B", true);

        // Every value for alpha comes from ALPHA_INFO: name, Supplier type, version 2.3.
        assertEquals("p.A", byName.tryGetPluginClass().getName());
        assertEquals("p.A", byName.tryGetPluginClassname());
        assertEquals("alpha", byName.getPluginName());
        assertEquals(Supplier.class, byName.getPluginType());
        assertEquals(2, byName.getMajorVersion());
        assertEquals(3, byName.getMinorVersion());
        assertEquals(jarA, byName.tryGetPluginArchive());
        assertTrue(byName.hasConstructor(String.class));
        // hasConstructor also accepts sample arguments and checks their classes, so "x" matches
        // the String constructor.
        assertTrue(byName.hasConstructor("x"));
        assertFalse(byName.hasConstructor(Integer.class));

        // p.B has no annotation, so its name falls back to the class name, its type is the class
        // itself and both versions are -1.
        final Class<?> b = byClassname.tryGetPluginClass();
        assertEquals("p.B", b.getName());
        assertEquals("p.B", byClassname.tryGetPluginClassname());
        assertEquals("p.B", byClassname.getPluginName());
        assertEquals(b, byClassname.getPluginType());
        assertEquals(-1, byClassname.getMajorVersion());
        assertEquals(-1, byClassname.getMinorVersion());
        assertEquals(jarB, byClassname.tryGetPluginArchive());
        assertTrue(byClassname.hasConstructor(String.class));
        // Looking a plugin up by class name still reports its annotated name.
        assertEquals("alpha", new PluginInfoProvider(container, "p.A", true).getPluginName());
    }

    @Test
    public void mapHolderKeepsInstanceOfEachWorker()
    {
        TestPlugins.deploy(dir, "a.jar", alpha("one"), "first");
        TestPlugins.deploy(dir, "b.jar", TestPlugins.supplier("B", "", "b"));
        TestPlugins.deploy(dir, "d.jar", "package p; public class D implements "
                + "java.util.function.Supplier<String> { public String get() { return \"d\"; } }");
        TestPlugins.deploy(dir, "r.jar", "package p; public class R implements Runnable { "
                + "public void run() {} }");
        container.refresh(true);
        // The argument sets are tried per plugin: p.A takes {"arg"} through its String
        // constructor, while p.D has only a no-argument constructor and takes {}. p.R is no
        // Supplier, so it is left out.
        final PluginMapHolder<Supplier> byName = new PluginMapHolder<Supplier>(container,
                Supplier.class, new Object[][] { { "arg" }, {} });
        final PluginMapHolder<Supplier> byClassname =
                new PluginMapHolder<Supplier>(container, Supplier.class, true, new Object[0]);
        byName.addListener(recorder);

        assertEquals(new HashSet<String>(Arrays.asList("alpha", "p.B", "p.D")),
                byName.getPluginNames());
        assertEquals("arg", byName.tryGet("alpha").get());
        assertEquals("d", byName.tryGet("p.D").get());
        assertEquals("one", byClassname.tryGet("p.A").get());
        assertEquals("first", text(byName.tryGetResource("alpha", TestPlugins.MESSAGE)));
        assertEquals("first", text(byClassname.tryGetResource("p.A", TestPlugins.MESSAGE)));

        // This replaces a.jar without the message resource and removes b.jar, two changes that the
        // next refresh turns into the two events counted below.
        TestPlugins.redeploy(dir, "a.jar", alpha("two"), null);
        assertTrue(new File(dir, "b.jar").delete());
        byName.refresh(true);
        assertEquals("two", byClassname.tryGet("p.A").get());
        // The map's instance is of the class that the container now holds for alpha.
        assertEquals(container.tryGetPluginClass("alpha"), byName.tryGet("alpha").getClass());
        assertNull(byName.tryGet("p.B"));
        assertEquals(2, events.size());
        // p.E has no constructor without arguments, which byClassname asks for.
        final File jarE = TestPlugins.deploy(dir, "e.jar", "package p; public class E implements "
                + "java.util.function.Supplier<String> { public E(String s) {} "
                + "public String get() { return \"e\"; } }");
        // byName's {"arg"} set fits E's String constructor, so E gets an entry; E ignores the
        // argument and returns "e".
        byName.refresh(true);
        assertEquals("e", byName.tryGet("p.E").get());
        assertTrue(jarE.delete());
        byName.refresh(true);
        assertFalse(container.hasPlugin("p.E"));

        try
        {
            // A single Integer argument fits neither p.A nor p.D, the only Suppliers left. The
            // pattern accepts either name because the plugin reported first is not fixed.
            new PluginMapHolder<Supplier>(container, Supplier.class, 42);
            fail("no plugin has a constructor for an Integer");
        } catch (IllegalArgumentException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().matches(
                    "No suitable constructor found for plugin p\\.[AD]"));
        }
        final List<PluginEvent> later = new ArrayList<PluginEvent>();
        // A listener added straight to the container receives exactly one event for the new f.jar.
        container.addListener(later::add);
        TestPlugins.deploy(dir, "f.jar", TestPlugins.supplier("F", "", "f"));
        container.refresh(true);
        assertEquals(1, later.size());
        // Once the named container is shut down, both map holders are empty.
        PluginContainer.shutdown("holders");
        assertTrue(byName.getPluginNames().isEmpty());
        assertNull(byClassname.tryGet("p.A"));
    }
}
