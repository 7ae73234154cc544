/*
 * Tests PluginContainer against real plugin jars that TestPlugins writes into a new folder per
 * test. The tests cover start-up and lookup, reloading and dropping, periodic scanning, skipping
 * of invalid files, refusal of duplicates, the requirePluginInfo rule, directory changes at run
 * time, instance creation, resources, disabling, listener events and shutdown. Most tests take
 * their parameters from manual and drive each scan with refresh(true) before they check.
 * GateClassLoader holds a container's loader thread inside the loading of p.A, so two tests can
 * call disablePlugin or shutdown in the middle of a load cycle. The shutdownAll after each test
 * ends every container, so names such as "down" can be started again.
 */
package ch.ethz.cisd.hotdeploy;

import static ch.ethz.cisd.hotdeploy.TestPlugins.alpha;
import static ch.ethz.cisd.hotdeploy.TestPlugins.manual;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginContainerTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Bound on each join of a helper thread; a thread still alive after it means the action never
     * returned, which fails the test.
     */
    private static final long MAX_WAIT_MILLIS = 5000;

    /**
     * Made new for each test by createPluginDir, so no jar of an earlier test is seen.
     */
    private File dir;

    @Before
    public void createPluginDir() throws Exception
    {
        dir = temp.newFolder();
    }

    @After
    public void shutdown()
    {
        PluginContainer.shutdownAll();
    }

    /**
     * Builds a supplier class without PluginInfo, so the container knows it by its class name,
     * e.g. "p.B" for "B".
     */
    private static String supplier(String simpleName, String value)
    {
        return TestPlugins.supplier(simpleName, "", value);
    }

    /**
     * Creates a plugin with no constructor arguments and returns what it supplies; an unknown name
     * ends in a NullPointerException here, since tryCreatePlugin then returns null.
     */
    private static Object get(PluginContainer container, String name)
    {
        return container.tryCreatePlugin(name, Supplier.class).get();
    }

    @Test
    public void startsContainersAndLooksPluginsUp()
    {
        final File jarA = TestPlugins.deploy(dir, "a.jar", alpha("a"));
        final File jarB = TestPlugins.deploy(dir, "b.jar", supplier("B", "b"));
        // Started without a name, the container is called "MAIN". It is also what tryGetInstance()
        // and further unnamed inits return, whatever other arguments these pass.
        final PluginContainer main =
                PluginContainer.initHotDeployment(manual(dir).runGCOnShutdown(true));
        assertEquals("MAIN", main.getContainerName());
        assertSame(main, PluginContainer.tryGetInstance());
        assertSame(main, PluginContainer.initHotDeployment());
        assertSame(main, PluginContainer.initHotDeployment(-1));
        // A named container is separate from MAIN; started with no folder here, it holds no
        // plugin.
        final PluginContainer named = PluginContainer.initHotDeployment("named");
        assertNotSame(main, named);
        assertSame(named, PluginContainer.initHotDeployment("named", -1));
        assertSame(named, PluginContainer.tryGetInstance("named"));
        assertTrue(named.getPlugins().isEmpty());

        final Class<?> a = main.tryGetPluginClass("alpha");
        assertEquals("p.A", a.getName());
        assertSame(a, main.tryGetPluginClassByClassname("p.A"));
        assertSame(a, main.tryGetPluginClass(jarA));
        assertSame(a, main.tryGetPluginClass(jarA, Supplier.class));
        // Lookups by name, class name and archive reach the same entry; the version and name come
        // from the PluginInfo of p.A.
        assertEquals(2, main.tryGetPluginInfo("alpha").majorVersion());
        assertEquals("alpha", main.tryGetPluginInfoByClassname("p.A").name());
        assertEquals("alpha", main.tryGetPluginInfo(jarA).name());
        // B has no PluginInfo, so its info is null and its name falls back to its class name
        // "p.B".
        assertNull(main.tryGetPluginInfo(jarB));
        assertEquals("alpha", main.tryGetPluginNameByClassname("p.A"));
        assertEquals("p.B", main.tryGetPluginName(jarB));
        assertEquals("p.A", main.tryGetPluginClassname("alpha"));
        assertEquals("p.B", main.tryGetPluginClassname(jarB));
        // The type is the pluginType of the PluginInfo, Supplier for alpha, and the class itself
        // for B, as PluginDescriptor.getPluginType does.
        assertEquals(Supplier.class, main.tryGetPluginType("alpha"));
        assertEquals("p.B", main.tryGetPluginTypeByClassname("p.B").getName());
        assertEquals(jarA, main.tryGetPluginArchive("alpha"));
        assertEquals(jarB, main.tryGetPluginArchiveByClassname("p.B"));
        assertTrue(main.hasPlugin("alpha") && main.hasPluginByClassname("p.B"));
        // Names and class names are separate keys: "p.A" is no name because PluginInfo names A
        // "alpha", and "alpha" is no class name.
        assertFalse(main.hasPlugin("p.A") || main.hasPluginByClassname("alpha"));

        // Works by name because B's name is its class name.
        final Class<?> b = main.tryGetPluginClass("p.B");
        final HashSet<Class<?>> both = new HashSet<Class<?>>(Arrays.asList(a, b));
        assertEquals(2, main.getPlugins().size());
        // Filtering by type keeps the classes assignable to it, and neither supplier is a
        // Runnable.
        assertTrue(main.getPlugins(Runnable.class).isEmpty());
        assertEquals(2, main.getPlugins(Supplier.class).size());
        assertEquals(set("alpha", "p.B"), main.getPluginNames());
        assertEquals(set("alpha", "p.B"), main.getPluginNames(Supplier.class));
        assertEquals(set("p.A", "p.B"), main.getPluginClassnames());
        assertEquals(set("p.A", "p.B"), main.getPluginClassnames(Supplier.class));
        assertEquals(set("p.A", "p.B"), main.getPluginClassnames(dir, null));
        // Two types for two plugins: Supplier from A's PluginInfo and the class B itself.
        assertEquals(new HashSet<Class<?>>(Arrays.asList(Supplier.class, b)),
                main.getPluginTypes());
        assertEquals(both, main.getPluginClasses());
        assertEquals(both, main.getPluginClasses(Supplier.class));
        // A null type filters nothing out.
        assertEquals(both, main.getPluginClasses((Class<?>) null));
        assertEquals(both, main.getPluginClasses(dir));
        // With a as the type only p.A passes, though both classes are in dir.
        assertEquals(Collections.singleton(a), main.getPluginClasses(dir, a));
        assertEquals(set("p.A", "p.B"), main.getPluginClassnamesForArchiveDir(dir));
        assertEquals(set("alpha", "p.B"), main.getPluginNamesForArchiveDir(dir));
        assertEquals("p.A", main.getPluginClassnameForArchive(jarA));
    }

    private static HashSet<String> set(String... values)
    {
        return new HashSet<String>(Arrays.asList(values));
    }

    @Test
    public void registersReloadsAndDropsJars()
    {
        TestPlugins.deploy(dir, "b.jar", supplier("B", "b"));
        final PluginContainer container = PluginContainer.initHotDeployment("hot", manual(dir));
        // Only b.jar is in the folder at start.
        assertFalse(container.hasPlugin("alpha"));

        TestPlugins.deploy(dir, "a.jar", alpha("one"));
        container.refresh(true);
        final Class<?> first = container.tryGetPluginClass("alpha");
        assertEquals("one", get(container, "alpha"));

        // The redeployed a.jar is loaded in a new class loader, so its class object differs from
        // the first though the name is the same.
        final File jar = TestPlugins.redeploy(dir, "a.jar", alpha("two"), null);
        container.refresh(true);
        assertEquals("two", get(container, "alpha"));
        assertNotSame(first, container.tryGetPluginClass("alpha"));
        // The reload replaces the old alpha in dir instead of adding a third class.
        assertEquals(2, container.getPluginClasses(dir).size());

        // Deleting the jar unregisters alpha at the next refresh, while B stays.
        assertTrue(jar.delete());
        container.refresh(true);
        assertFalse(container.hasPlugin("alpha"));
        assertEquals(set("p.B"), container.getPluginClassnames());
    }

    @Test
    public void scanIntervalPicksUpJarByItself() throws Exception
    {
        // A 20 ms interval and no refresh call: only the container's own scan can find the jar.
        final PluginContainer container = PluginContainer.initHotDeployment("scan",
                new PluginContainerParameters().pluginDirs(dir).scanIntervalMillis(20));
        final CountDownLatch registered = new CountDownLatch(1);
        container.addListener(new PluginEventListener()
            {
                @Override
                public void pluginChanged(PluginEvent event)
                {
                    // Counts down on any event, so the first registration ends the wait.
                    registered.countDown();
                }
            });
        // Copied under a name that the loader skips, then moved in whole.
        final File part = TestPlugins.deploy(dir, "a.part", alpha("a"));
        assertTrue(part.renameTo(new File(dir, "a.jar")));

        // 30 seconds leaves room for many scans on a slow machine.
        assertTrue(registered.await(30, TimeUnit.SECONDS));
        assertTrue(container.hasPlugin("alpha"));
    }

    @Test
    public void skipsFilesThatAreNoValidPluginJar() throws Exception
    {
        final File valid = TestPlugins.deploy(dir, "a.jar", alpha("a"));
        // The test expects four files to be skipped: a jar with a hidden name, a valid jar named
        // .zip, a file that is no zip, and a jar without a plugin class.
        FileUtils.moveFile(valid, new File(dir, ".hidden.jar"));
        FileUtils.copyFile(new File(dir, ".hidden.jar"), new File(dir, "a.zip"));
        // JarFile cannot open this, so PluginDeploymentDesc logs the error and stays not loaded.
        FileUtils.writeStringToFile(new File(dir, "broken.jar"), "no zip", StandardCharsets.UTF_8);
        // A valid archive whose manifest names no plugin class.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "plain.jar"))))
        {
            // The archive holds no META-INF/MANIFEST.MF, so getManifest returns null and no
            // Main-Class is found.
            out.putNextEntry(new ZipEntry("p/readme.txt"));
        }
        final PluginContainer container = PluginContainer.initHotDeployment("skip", manual(dir));

        assertTrue(container.getPlugins().isEmpty());
    }

    @Test
    public void refusesSecondJarWithRegisteredClassOrPluginName()
    {
        final File first = TestPlugins.deploy(dir, "a.jar", alpha("a"));
        final PluginContainer container = PluginContainer.initHotDeployment("twice", manual(dir));
        // Holds the same class p.A as a.jar.
        TestPlugins.deploy(dir, "same-class.jar", alpha("other"));
        // Holds a new class C whose PluginInfo also names it "alpha".
        TestPlugins.deploy(dir, "same-name.jar",
                TestPlugins.supplier("C", TestPlugins.ALPHA_INFO, "c"));
        container.refresh(true);

        // Both later jars are refused, and a.jar, loaded at start, keeps the name.
        assertEquals(set("p.A"), container.getPluginClassnames());
        assertEquals(first, container.tryGetPluginArchive("alpha"));
    }

    @Test
    public void requirePluginInfoRefusesClassWithoutIt()
    {
        TestPlugins.deploy(dir, "a.jar", alpha("a"));
        TestPlugins.deploy(dir, "b.jar", supplier("B", "b"));
        final PluginContainer container =
                PluginContainer.initHotDeployment("info", manual(dir).requirePluginInfo(true));

        // B has no PluginInfo, so only p.A is registered.
        assertEquals(set("p.A"), container.getPluginClassnames());
        // A new version without it is refused; the plugin still goes with its jar.
        final File jar = TestPlugins.redeploy(dir, "a.jar", supplier("A", "a2"), null);
        container.refresh(true);
        assertTrue(jar.delete());
        container.refresh(true);
        assertFalse(container.hasPlugin("alpha"));
    }

    @Test
    public void changesPluginDirectoriesAtRunTime() throws Exception
    {
        final File other = temp.newFolder();
        TestPlugins.deploy(dir, "a.jar", alpha("a"));
        TestPlugins.deploy(other, "b.jar", supplier("B", "b"));
        // Started with no folder, so every plugin below comes from the directory calls.
        final PluginContainer container = PluginContainer.initHotDeployment("dirs", manual());

        // Adding a folder scans it at once: p.A is there without a refresh.
        container.addPluginDirectory(dir);
        assertEquals(set("p.A"), container.getPluginClassnames());
        container.addPluginDirectories(Collections.singleton(other));
        assertEquals(set(dir.getPath(), other.getPath()), paths(container));
        assertEquals(set("p.A", "p.B"), container.getPluginClassnames());
        // Removing a folder drops its plugins at once.
        container.removePluginDirectory(dir);
        assertEquals(set("p.B"), container.getPluginClassnames());
        container.removePluginDirectories(Collections.singleton(other));
        assertTrue(container.getPluginClassnames().isEmpty());
        container.setPluginDirectories(Arrays.asList(dir, other));
        assertEquals(set("p.A", "p.B"), container.getPluginClassnames());
        // Here the check follows refresh(true), so it holds for the state after a scan.
        container.setPluginDirectories(Collections.singleton(other), false);
        container.refresh(true);
        assertEquals(set("p.B"), container.getPluginClassnames());
        assertEquals(set(other.getPath()), paths(container));
    }

    /**
     * Collects the directory paths into a set, so the check ignores their order.
     */
    private static HashSet<String> paths(PluginContainer container)
    {
        final HashSet<String> paths = new HashSet<String>();
        for (File pluginDir : container.getPluginDirectories())
        {
            paths.add(pluginDir.getPath());
        }
        return paths;
    }

    @Test
    public void createsPluginInstances()
    {
        final File jar = TestPlugins.deploy(dir, "a.jar", alpha("a"));
        final PluginContainer container = PluginContainer.initHotDeployment("create", manual(dir));

        // Without arguments A supplies "a", the value it was built with; a String argument goes to
        // its constructor and is supplied instead.
        assertEquals("a", container.tryCreatePlugin("alpha", Supplier.class).get());
        assertEquals("x", container.tryCreatePlugin("alpha", Supplier.class, "x").get());
        assertEquals("y", container.tryCreatePlugin(jar, Supplier.class, "y").get());
        assertEquals("a", container.tryCreatePluginByClassname("p.A", Supplier.class).get());
        assertEquals("z", container.tryCreatePluginByClassname("p.A", Supplier.class, "z").get());
        // hasConstructor checks the argument types: A takes a String or nothing but not an
        // Integer, and an unknown name gives false.
        assertTrue(container.hasConstructor("alpha", String.class));
        assertTrue(container.hasConstructor(jar));
        assertTrue(container.hasConstructorByClassname("p.A", String.class));
        assertFalse(container.hasConstructor("alpha", Integer.class));
        assertFalse(container.hasConstructor("unknown"));

        // Unknown names, archives and class names give null.
        assertNull(container.tryCreatePlugin("unknown", Supplier.class));
        assertNull(container.tryCreatePlugin(new File(dir, "unknown.jar"), Supplier.class));
        assertNull(container.tryCreatePluginByClassname("p.Unknown", Supplier.class));
        try
        {
            // A wrong type throws ClassCastException rather than returning null.
            container.tryCreatePlugin("alpha", Runnable.class);
            fail("p.A is no Runnable");
        } catch (ClassCastException ex)
        {
            assertEquals("Class p.A is not a java.lang.Runnable", ex.getMessage());
        }
    }

    @Test
    public void readsResourceOfCurrentJar()
    {
        // a.jar carries the resource MESSAGE with the text "one".
        final File jar = TestPlugins.deploy(dir, "a.jar", alpha("a"), "one");
        final PluginContainer container = PluginContainer.initHotDeployment("res", manual(dir));
        assertEquals("one", TestPlugins.text(container.tryGetPluginResource(jar,
                TestPlugins.MESSAGE)));

        TestPlugins.redeploy(dir, "a.jar", alpha("a"), "two");
        container.refresh(true);
        // After the reload the resource is read from the new jar, so "two" comes back for the same
        // archive file.
        assertEquals("two", TestPlugins.text(container.tryGetPluginResource(jar,
                TestPlugins.MESSAGE)));
        // A null archive gives null.
        assertNull(container.tryGetPluginResource(null, TestPlugins.MESSAGE));
    }

    @Test
    public void disablesAndEnablesPlugins()
    {
        final File jarA = TestPlugins.deploy(dir, "a.jar", alpha("a"));
        final File jarB = TestPlugins.deploy(dir, "b.jar", supplier("B", "b"));
        final PluginContainer container = PluginContainer.initHotDeployment("able", manual(dir));

        // Disabling works by class or by archive and takes effect at once.
        assertTrue(container.disablePlugin(container.tryGetPluginClass("alpha")));
        assertTrue(container.disablePlugin(jarB));
        assertTrue(container.getPlugins().isEmpty());
        // Disabling renames a.jar to a.jar.disabled, which the following refresh does not load
        // again.
        assertFalse(jarA.exists());
        assertTrue(new File(dir, "a.jar.disabled").isFile());
        container.refresh(true);
        assertTrue(container.getPlugins().isEmpty());

        // With true, alpha is usable at once; after the false call the test refreshes before it
        // checks p.B.
        assertTrue(container.enablePlugin(jarA, true));
        assertEquals("a", get(container, "alpha"));
        assertTrue(container.enablePlugin(jarB, false));
        container.refresh(true);
        assertTrue(container.hasPlugin("p.B"));

        // Null arguments and a jar that was never disabled give false.
        assertFalse(container.disablePlugin((Class<?>) null));
        assertFalse(container.disablePlugin((File) null));
        assertFalse(container.enablePlugin(null, true));
        assertFalse(container.enablePlugin(new File(dir, "never.jar"), true));
    }

    @Test
    public void disablesPluginWhileTheLoaderReloadsIt() throws Exception
    {
        final File jar = TestPlugins.deploy(dir, "a.jar", alpha("one"));
        final GateClassLoader gate = new GateClassLoader();
        // The loader thread gets the gate as context class loader; the first load of p.A passes,
        // since the gate is still open.
        final PluginContainer container = gate.start("reloading", dir);
        TestPlugins.redeploy(dir, "a.jar", alpha("two"), null);
        // The loader is held while it reloads p.A, and runWhileLoading waits until the disabling
        // thread is BLOCKED, that is, waiting for a lock, before it lets the load go on.
        final Thread disable = gate.runWhileLoading(container, () -> container.disablePlugin(jar),
                Thread.State.BLOCKED);
        disable.join(MAX_WAIT_MILLIS);
        assertFalse(disable.isAlive());
        // Afterwards alpha is gone and the jar is renamed, whatever the reload did.
        assertFalse(container.hasPlugin("alpha"));
        assertTrue(new File(dir, "a.jar.disabled").isFile());
    }

    @Test
    public void tellsListenersOfEachChange()
    {
        final PluginContainer container = PluginContainer.initHotDeployment("events", manual(dir));
        final List<PluginEvent> events = new ArrayList<PluginEvent>();
        container.addListener(new PluginEventListener()
            {
                @Override
                public void pluginChanged(PluginEvent event)
                {
                    events.add(event);
                }
            });
        TestPlugins.deploy(dir, "a.jar", alpha("one"));
        container.refresh(true);
        TestPlugins.redeploy(dir, "a.jar", alpha("two"), null);
        container.refresh(true);
        assertTrue(new File(dir, "a.jar").delete());
        container.refresh(true);
        PluginContainer.shutdown("events");

        // Four events: registration, update, unregistration and the shutdown event.
        assertEquals(4, events.size());
        for (PluginEvent event : events.subList(0, 3))
        {
            assertEquals("p.A", event.getPluginClassname());
            assertEquals("p.A", event.getPluginClass().getName());
            assertEquals("alpha", event.getPluginName());
            assertFalse(event.isShutdownEvent());
        }
        assertTrue(events.get(0).isRegistrationOrUpdateEvent());
        assertTrue(events.get(1).isRegistrationOrUpdateEvent());
        // The update event carries the new class, not the first one.
        assertNotSame(events.get(0).getPluginClass(), events.get(1).getPluginClass());
        assertTrue(events.get(2).isUnregistrationEvent());
        // The shutdown event has neither class nor archive.
        assertTrue(events.get(3).isShutdownEvent());
    }

    @Test
    public void shutsContainersDown()
    {
        final File jar = TestPlugins.deploy(dir, "a.jar", alpha("a"));
        final PluginContainer first = PluginContainer.initHotDeployment("down", manual(dir));
        // The holder serves alpha from the container named "down".
        final PluginHolder<Supplier> holder = new PluginHolder<Supplier>(first, "alpha",
                Supplier.class);
        assertEquals("a", holder.tryGetInstance().get());

        // Shutting down removes the instance, empties the holder and ends the loader thread.
        PluginContainer.shutdown("down");
        assertNull(PluginContainer.tryGetInstance("down"));
        assertNull(holder.tryGetInstance());
        assertFalse(loaderThreadAlive("down"));
        // After shutdown the old container either returns null or throws NullPointerException; the
        // test accepts both.
        Class<?> afterShutdown;
        try
        {
            afterShutdown = first.tryGetPluginClass(jar);
        } catch (NullPointerException released)
        {
            afterShutdown = null;
        }
        assertNull(afterShutdown);

        // The same name can be started again and gives a new container that loads alpha anew.
        final PluginContainer second = PluginContainer.initHotDeployment("down", manual(dir));
        assertNotSame(first, second);
        assertTrue(second.hasPlugin("alpha"));
        // The unnamed container is shut down by shutdown() without a name.
        PluginContainer.initHotDeployment(manual());
        PluginContainer.shutdown();
        assertNull(PluginContainer.tryGetInstance());
        // shutdownAll ends the rest, here "down".
        PluginContainer.shutdownAll();
        assertNull(PluginContainer.tryGetInstance("down"));
        assertFalse(loaderThreadAlive("down"));
    }

    @Test
    public void shutdownLetsTheLoaderFinishItsCycle() throws Exception
    {
        final GateClassLoader gate = new GateClassLoader();
        // Starts on the empty dir; the jar comes after, so the next cycle loads p.A under the
        // closed gate.
        final PluginContainer container = gate.start("closing", dir);
        TestPlugins.deploy(dir, "a.jar", alpha("a"));
        // Shutdown is called while the loader is held, and TIMED_WAITING means it waits with a
        // timeout; once the gate opens, shutdown must return and the loader thread must end.
        final Thread shutdown = gate.runWhileLoading(container,
                () -> PluginContainer.shutdown("closing"), Thread.State.TIMED_WAITING);
        shutdown.join(MAX_WAIT_MILLIS);
        assertFalse(shutdown.isAlive());
        assertFalse(loaderThreadAlive("closing"));
    }

    /**
     * The context class loader of a container's loader thread: while closed, the loading of class
     * <code>p.A</code> waits on this gate.
     */
    private static final class GateClassLoader extends ClassLoader
    {
        /**
         * Counted down when the loader reaches p.A, so runWhileLoading knows it is held.
         */
        private final CountDownLatch entered = new CountDownLatch(1);

        /**
         * Counted down to let the held loader go on.
         */
        private final CountDownLatch open = new CountDownLatch(1);

        /**
         * Written by the test thread and read by the loader thread, hence volatile.
         */
        private volatile boolean closed;

        GateClassLoader()
        {
            // Other classes pass to the test's class loader; only p.A is held.
            super(PluginContainerTest.class.getClassLoader());
        }

        PluginContainer start(String containerName, File pluginDir)
        {
            final Thread thread = Thread.currentThread();
            final ClassLoader previous = thread.getContextClassLoader();
            // A thread started inside initHotDeployment takes the current thread's context class
            // loader, so the loader thread gets this gate; the finally block restores the test
            // thread's own loader.
            thread.setContextClassLoader(this);
            try
            {
                return PluginContainer.initHotDeployment(containerName, manual(pluginDir));
            } finally
            {
                thread.setContextClassLoader(previous);
            }
        }

        /**
         * Holds the loader of <var>container</var> in the loading of <code>p.A</code>, starts
         * <var>action</var> in a new thread, waits until that thread is in <var>state</var>, then
         * lets the loader go on.
         */
        Thread runWhileLoading(PluginContainer container, Runnable action, Thread.State state)
                throws InterruptedException
        {
            // Closed before refresh(false), so the cycle that call starts is caught at p.A.
            closed = true;
            container.refresh(false);
            // Returns only once the loader is inside loadClass for p.A.
            entered.await();
            final Thread thread = new Thread(action);
            // Daemon, so an action that never ends does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
            // Spins until the action thread reaches state; the isAlive check ends the spin if the
            // thread finishes first.
            while (thread.getState() != state && thread.isAlive())
            {
                Thread.yield();
            }
            // Reopened before open is counted down, so later loads of p.A pass straight through.
            closed = false;
            open.countDown();
            return thread;
        }

        /**
         * PluginDeploymentDesc gives each plugin's URLClassLoader the thread's context class
         * loader as parent, and a URLClassLoader asks its parent first, so each load of p.A on the
         * loader thread passes here.
         */
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            if (closed && name.equals("p.A"))
            {
                entered.countDown();
                // Loops on the count, since an interrupt ends await early without the gate being
                // opened.
                while (open.getCount() > 0)
                {
                    try
                    {
                        open.await();
                    } catch (InterruptedException ex)
                    {
                        // the container interrupts its loader to start a cycle or to stop it
                    }
                }
            }
            // Then delegates as usual; where the parent has no p.A, the plugin's own loader takes
            // it from its jar.
            return super.loadClass(name, resolve);
        }
    }

    private static boolean loaderThreadAlive(String containerName)
    {
        // Loader threads are found by name, e.g. "ch.ethz.cisd.hotdeploy.PluginLoader (down)".
        final String name = PluginLoader.class.getName() + " (" + containerName + ")";
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals(name) && thread.isAlive())
            {
                return true;
            }
        }
        return false;
    }
}
