package ch.ethz.cisd.hotdeploy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Supports plugins for rapid prototyping during development: If you change a dependency or just
 * want to retest your code after a "mvn install", you don't need to restart the application any
 * longer. Hot deployment makes sure the next time you need your code, you get the newest version
 * for free.
 */
public final class PluginContainer
{
    private final static Log log = LogFactory.getLog(PluginContainer.class);

    /**
     * Upper bound in seconds for every synchronous wait on a load cycle, both in the constructor
     * and in refresh.
     */
    private final static long MAX_TIME_IN_SECS_TO_WAIT_FOR_LOAD_CYCLE = 5;

    private final static String MAIN_PLUGIN_CONTAINER_NAME = "MAIN";

    /**
     * Containers by name. Lookups create nothing; only initHotDeployment adds entries and only
     * shutdown removes them.
     */
    private final static Map<String, PluginContainer> instances =
            Collections.synchronizedMap(new HashMap<String, PluginContainer>());

    private final String containerName;

    private final boolean runGcOnShutdown;

    /**
     * Thread for the {@link PluginLoader}.
     */
    private Thread loaderThread;

    private PluginLoader loader;

    private PluginEventNotifier notifier;

    /**
     * The four maps below are guarded by this instance's monitor. They hold the same descriptors,
     * keyed by class name, plugin name, archive file and plugin directory.
     */
    private Map<String, PluginDescriptor> classNameMap = new HashMap<String, PluginDescriptor>();

    private Map<String, PluginDescriptor> pluginNameMap = new HashMap<String, PluginDescriptor>();

    private Map<File, PluginDescriptor> pluginJarMap = new HashMap<File, PluginDescriptor>();

    private Map<File, Set<PluginDescriptor>> pluginDirToPluginSetMap =
            new HashMap<File, Set<PluginDescriptor>>();

    @SuppressWarnings("null")
    private PluginContainer(final String containerName, final PluginContainerParameters params)
    {
        this.containerName = containerName;

        final long begin = System.nanoTime();

        this.runGcOnShutdown = params.isRunGCOnShutdown();

        if (this.runGcOnShutdown)
        {
            log.info("Running GC on shutdown.");
        } else
        {
            log.info("Not running GC on shutdown.");
        }

        this.notifier = new PluginEventNotifier();
        this.loader = new PluginLoader(this, params);
        this.loaderThread =
                new Thread(this.loader, PluginLoader.class.getName() + " (" + containerName + ")");
        // A daemon thread, so a container that is never shut down does not keep the JVM alive.
        this.loaderThread.setDaemon(true);

        // The latch is taken before the thread starts, so the end of the first load cycle cannot
        // happen before this thread starts waiting for it.
        final CountDownLatch firstRoundSync = this.loader.getCycleFinishedBarrier();
        this.loaderThread.start();
        try
        {
            // Waits at most 5 seconds. If the first cycle takes longer, the constructor still
            // returns, and plugins may not all be registered yet.
            firstRoundSync.await(MAX_TIME_IN_SECS_TO_WAIT_FOR_LOAD_CYCLE, TimeUnit.SECONDS);
        } catch (final InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }

        // Nanoseconds divided by 1e6 give fractional milliseconds, e.g. 1500000 ns is logged as
        // "1.5ms".
        final String ms = String.valueOf((System.nanoTime() - begin) / 1e6);
        log.info(PluginContainer.class.getSimpleName() + " initialized (" + ms + "ms).");
        log.info(BuildAndEnvironmentInfo.INSTANCE.getApplicationName() + " v"
                + BuildAndEnvironmentInfo.INSTANCE.getFullVersion() + " is ready.");
    }

    /**
     * Returns the name of this instance of the hot deployment process.
     */
    public String getContainerName()
    {
        return this.containerName;
    }

    /**
     * Adds a {@link PluginEventListener}.
     */
    public void addListener(final PluginEventListener listener)
    {
        this.notifier.addListener(listener);
    }

    /**
     * Removes a {@link PluginEventListener}.
     */
    public void removeListener(final PluginEventListener listener)
    {
        this.notifier.removeListener(listener);
    }

    /**
     * Returns the directories where jar files the container looks for.
     */
    public Set<File> getPluginDirectories()
    {
        return this.loader.getPluginDirectories();
    }

    /**
     * Adds a directory with plugins to the {@link PluginContainer}. The plugin jar archives in this
     * directory will be scanned for jar files and will be registered as plugins in the
     * {@link PluginContainer}. (alias for the <i>synchronous</i> form of
     * {@link #addPluginDirectory(File, boolean)})
     * <p>
     * Note that by default a synchronous load cycle is started, that is, after the call the new
     * plugin classes will -- synchronously -- be available. If you need to add several directories,
     * consider calling {@link #addPluginDirectory(File, boolean)} with <i>false</i> or using
     * {@link #addPluginDirectories(Collection)} instead.
     */
    public void addPluginDirectory(final File pluginDirectory)
    {
        addPluginDirectory(pluginDirectory, true);
    }

    /**
     * Adds a directory with plugins to the {@link PluginContainer}. The plugin jar archives in this
     * directory will be scanned for jar files and will be registered as plugins in the
     * {@link PluginContainer}.
     * 
     * @param pluginDirectory The plugin directory to be added.
     * @param synchronous If <i>true</i>, the call will block until a load cycles occurs that
     *            includes the effects of the call to this method. That is, the new plugin classes
     *            will -- synchronously -- be available.
     */
    public void addPluginDirectory(final File pluginDirectory, boolean synchronous)
    {
        // A path that is not a directory is only warned about and is still handed to the loader.
        if (pluginDirectory.isDirectory() == false)
        {
            log.warn("path " + pluginDirectory + " is not a directory");
        }
        this.loader.addPluginDirectory(pluginDirectory);
        log.info("add plugin directory " + pluginDirectory);
        refresh(synchronous);
    }

    /**
     * Adds some directories with plugins to the {@link PluginContainer}. The plugin jar archives in
     * this directory will be scanned for jar files and will be registered as plugins in the
     * {@link PluginContainer}. (alias for the <i>synchronous</i> form of
     * {@link #addPluginDirectories(Collection, boolean)})
     * <p>
     * Note that by default a synchronous load cycle is started, that is, after the call the new
     * plugin classes will -- synchronously -- be available. If you need to add several directories,
     * consider calling {@link #addPluginDirectories(Collection, boolean)} with <i>false</i>.
     */
    public void addPluginDirectories(final Collection<File> pluginDirectoriesToBeAdded)
    {
        addPluginDirectories(pluginDirectoriesToBeAdded, true);
    }

    /**
     * Adds some directories with plugins to the {@link PluginContainer}. The plugin jar archives in
     * this directory will be scanned for jar files and will be registered as plugins in the
     * {@link PluginContainer}.
     * 
     * @param pluginDirectoriesToBeAdded The plugin directories to be added.
     * @param synchronous If <i>true</i>, the call will block until a load cycles occurs that
     *            includes the effects of the call to this method. That is, the new plugin classes
     *            will -- synchronously -- be available.
     */
    public void addPluginDirectories(final Collection<File> pluginDirectoriesToBeAdded,
            boolean synchronous)
    {
        // Every path is checked before the loader is called, so all warnings are logged before the
        // directories are added.
        for (final File pluginDirectory : pluginDirectoriesToBeAdded)
        {
            if (pluginDirectory.isDirectory() == false)
            {
                log.warn("path " + pluginDirectory + " is not a directory");
            }
        }
        this.loader.addPluginDirectories(pluginDirectoriesToBeAdded);
        log.info("add plugin directories " + pluginDirectoriesToBeAdded);
        refresh(synchronous);
    }

    /**
     * Removes a directory with plugins from the {@link PluginContainer}.<br>
     * Only those plugins from this directory that are not also in any other directory remain
     * registered.<br>
     * After calling this method or after removing all plugin directories manually using
     * {@link #removePluginDirectories(Collection)}, it is recommended to manually call the
     * {@link #refresh(boolean)} method -- the {@link #getPlugins()} call will continue to return an
     * outdated result until this synchronization.<br>
     * (alias for the <i>synchronous</i> form of {@link #removePluginDirectory(File, boolean)})
     * <p>
     * Note that by default a synchronous load cycle is started, that is, after the call the
     * plugins' resources are -- synchronously -- freed. If you need to remove several directories,
     * consider calling {@link #removePluginDirectory(File, boolean)} with <i>false</i> or using
     * {@link #removePluginDirectories(Collection)} instead.
     */
    public void removePluginDirectory(final File pluginDirectory)
    {
        removePluginDirectory(pluginDirectory, true);
    }

    /**
     * Removes a directory with plugins from the {@link PluginContainer}.<br>
     * Only those plugins from this directory that are not also in any other directory remain
     * registered.<br>
     * After calling this method or after removing all plugin directories manually using
     * {@link #removePluginDirectories(Collection)}, it is recommended to manually call the
     * {@link #refresh(boolean)} method -- the {@link #getPlugins()} call will continue to return an
     * outdated result until this synchronization.
     * 
     * @param pluginDirectory The plugin directory to be removed.
     * @param synchronous If <i>true</i>, the call will block until a load cycles occurs that
     *            includes the effects of the call to this method. That is, the plugins' resources
     *            will -- synchronously -- be freed.
     */
    public void removePluginDirectory(final File pluginDirectory, boolean synchronous)
    {
        // No existence check is made here. Removing a directory that was never added is left to
        // the loader.
        this.loader.removePluginDirectory(pluginDirectory);
        log.info("remove plugin directory " + pluginDirectory);
        refresh(synchronous);
    }

    /**
     * Removes a directory with plugins from the {@link PluginContainer}.<br>
     * Only those plugins from this directory that are not also in any other directory remain
     * registered.<br>
     * After calling this method or after removing all plugin directories manually using
     * {@link #removePluginDirectories(Collection)}, it is recommended to manually call the
     * {@link #refresh(boolean)} method -- the {@link #getPlugins()} call will continue to return an
     * outdated result until this synchronization.<br>
     * (alias for the <i>synchronous</i> form of {@link #removePluginDirectories(Collection, boolean)})
     * <p>
     * Note that by default a synchronous load cycle is started, that is, after the call the
     * plugins' resources are -- synchronously -- freed. If you need to remove several directories,
     * consider calling {@link #removePluginDirectories(Collection, boolean)} with <i>false</i>.
     */
    public void removePluginDirectories(final Collection<File> pluginDirectoriesToBeRemoved)
    {
        removePluginDirectories(pluginDirectoriesToBeRemoved, true);
    }

    /**
     * Removes a directory with plugins from the {@link PluginContainer}.<br>
     * Only those plugins from this directory that are not also in any other directory remain
     * registered.<br>
     * After calling this method or after removing all plugin directories manually using
     * {@link #removePluginDirectories(Collection)}, it is recommended to manually call the
     * {@link #refresh(boolean)} method -- the {@link #getPlugins()} call will continue to return an
     * outdated result until this synchronization.<br>
     * 
     * @param pluginDirectoriesToBeRemoved The plugin directories to be removed.
     * @param synchronous If <i>true</i>, the call will block until a load cycles occurs that
     *            includes the effects of the call to this method. That is, the plugins' resources
     *            will -- synchronously -- be freed.
     */
    public void removePluginDirectories(final Collection<File> pluginDirectoriesToBeRemoved,
            boolean synchronous)
    {
        this.loader.removePluginDirectories(pluginDirectoriesToBeRemoved);
        log.info("remove plugin directories " + pluginDirectoriesToBeRemoved);
        refresh(synchronous);
    }

    /**
     * Sets the directory (or directories) with plugins in the {@link PluginContainer}. The plugin
     * jar archives in these directories will be scanned for jar files and will be registered as
     * plugins in the {@link PluginContainer}. (alias for the <i>synchronous</i> form of
     * {@link #setPluginDirectories(Collection, boolean)})
     * <p>
     * Note that by default a synchronous load cycle is started, that is, after the call the new
     * plugin classes will -- synchronously -- be available.
     */
    public void setPluginDirectories(final Collection<File> newPluginDirectories)
    {
        setPluginDirectories(newPluginDirectories, true);
    }

    /**
     * Sets the directory (or directories) with plugins in the {@link PluginContainer}. The plugin
     * jar archives in these directories will be scanned for jar files and will be registered as
     * plugins in the {@link PluginContainer}.
     * 
     * @param newPluginDirectories The new plugin directories.
     * @param synchronous If <i>true</i>, the call will block until a load cycles occurs that
     *            includes the effects of the call to this method. That is, the old plugin classes
     *            will -- synchronously -- be unloaded and new ones will -- synchronously -- be
     *            loaded.
     */
    public void setPluginDirectories(final Collection<File> newPluginDirectories,
            boolean synchronous)
    {
        for (final File pluginDirectory : newPluginDirectories)
        {
            if (pluginDirectory.isDirectory() == false)
            {
                log.warn("path " + pluginDirectory + " is not a directory");
            }
        }
        // Replaces the whole set of directories instead of adding to it. Directories not in the
        // new collection are dropped.
        this.loader.setPluginDirectories(newPluginDirectories);
        log.info("set plugin directories to " + newPluginDirectories);
        refresh(synchronous);
    }

    /**
     * Registers a new plugin. It is called from the class loading code after a plugin class has
     * been successfully loaded.
     * <p>
     * This method is synchronized because of the modification of the maps.
     * 
     * @param newPlugin Indicates whether the plugin has been registered the first time.
     */
    @SuppressWarnings("unchecked")
    synchronized void register(final PluginDescriptor desc, final boolean newPlugin)
    {
        // A null descriptor is logged with a stack trace and ignored, so the loader is not stopped
        // by it.
        if (desc == null)
        {
            final String msg = "register plugin called with null argument.";
            log.error(msg, new Exception(msg));
            return;
        }
        final String classname = desc.getPluginClassname();
        // The descriptor is indexed by class name, plugin name, archive file and directory. A new
        // descriptor with an existing key replaces the old entry in that map.
        this.classNameMap.put(classname, desc);
        this.pluginNameMap.put(desc.getPluginName(), desc);
        final PluginDescriptor oldDesc = this.pluginJarMap.put(desc.getPluginArchive(), desc);
        if (oldDesc != null)
        {
            removePluginFromPluginDirMap(oldDesc);
        }
        addArchiveToPluginDirMap(desc);

        // newPlugin only selects the event type: REGISTER_NEW_PLUGIN the first time, UPDATE_PLUGIN
        // when the plugin is loaded again.
        final PluginEvent.PluginEventType eventType = newPlugin ? PluginEvent.PluginEventType.REGISTER_NEW_PLUGIN : PluginEvent.PluginEventType.UPDATE_PLUGIN;
        this.notifier.notifyListeners(new PluginEvent(eventType, desc.getPluginClass(),
                desc.getPluginArchive()));
    }

    /**
     * Creates the set for a plugin directory on first use. Descriptors sharing a directory collect
     * in one set.
     */
    private void addArchiveToPluginDirMap(final PluginDescriptor pluginDesc)
    {
        final File pluginDir = pluginDesc.getPluginDirectory();
        Set<PluginDescriptor> pluginsInDir = this.pluginDirToPluginSetMap.get(pluginDir);
        if (pluginsInDir == null)
        {
            pluginsInDir = new HashSet<PluginDescriptor>();
            this.pluginDirToPluginSetMap.put(pluginDir, pluginsInDir);
        }
        pluginsInDir.add(pluginDesc);
    }

    /**
     * Deregisters a plugin that is not valid any longer.<br>
     * This method is synchronized because of the modification of the maps.
     */
    synchronized void unregister(final PluginDescriptor desc)
    {
        if (desc == null)
        {
            final String msg = "unregister plugin called with null argument.";
            log.error(msg, new Exception(msg));
            return;
        }
        // The class-name map decides whether this descriptor is still registered. Only then are
        // the other maps updated and UNREGISTER_PLUGIN sent, so a second unregister of the same
        // plugin sends no second event.
        final boolean isUnregistered =
                this.classNameMap.remove(desc.getPluginClassname()) != null;
        if (isUnregistered)
        {
            this.pluginNameMap.remove(desc.getPluginName());
            // The directory's set is left in the map even when it becomes empty. The per-directory
            // getters treat an empty set the same as a missing one.
            removePluginFromPluginDirMap(desc);
            this.pluginJarMap.remove(desc.getPluginArchive());

            this.notifier.notifyListeners(new PluginEvent(
                    PluginEvent.PluginEventType.UNREGISTER_PLUGIN, desc.getPluginClass(), desc
                            .getPluginArchive()));
        }
    }

    private void removePluginFromPluginDirMap(final PluginDescriptor pluginDesc)
    {
        final Set<PluginDescriptor> pluginsInDir =
                this.pluginDirToPluginSetMap.get(pluginDesc.getPluginDirectory());
        if (pluginsInDir != null)
        {
            pluginsInDir.remove(pluginDesc);
        }
    }

    /**
     * Starts the loader of plugin directory, jar files and plugins. If there is already an instance
     * with this container name, that instance is returned.<br>
     * Use with caution in the second case: The
     * {@link PluginContainerParameters#isRunGCOnShutdown()} parameter will be ignored for any
     * invocation after the first one for a specific container name.
     */
    public static PluginContainer initHotDeployment(
            final PluginContainerParameters params)
    {
        return initHotDeployment(MAIN_PLUGIN_CONTAINER_NAME, params);
    }

    /**
     * Starts the loader of plugin directory, jar files and plugins. If there is already an instance
     * with this container name, that instance is returned.<br>
     * Use with caution in the second case: The
     * {@link PluginContainerParameters#isRunGCOnShutdown()} parameter will be ignored for any
     * invocation after the first one for a specific container name.
     */
    public static synchronized PluginContainer initHotDeployment(final String containerName,
            final PluginContainerParameters params)
    {
        // An existing container is returned unchanged, and the params passed on later calls are
        // ignored. Only the first call for a name creates the loader thread.
        PluginContainer instance = instances.get(containerName);
        if (instance == null)
        {
            instance = new PluginContainer(containerName, params);
            // The instance is stored only after its constructor has returned, which includes
            // waiting for the first load cycle.
            instances.put(containerName, instance);
        }
        return instance;
    }

    /**
     * Starts the loader of plugin directory, jar files and plugins. If there is already an instance
     * with this container name, that instance is returned.
     */
    public static PluginContainer initHotDeployment(final String containerName,
            final long scanIntervalMillis)
    {
        return initHotDeployment(containerName, new PluginContainerParameters().scanIntervalMillis(scanIntervalMillis));

    }

    /**
     * Starts the loader of plugin directory, jar files and plugins. <br>
     * (alias for {@link #initHotDeployment(String, long)}).
     */
    public static PluginContainer initHotDeployment(final long scanIntervalMillis)
    {
        return initHotDeployment(MAIN_PLUGIN_CONTAINER_NAME, scanIntervalMillis);

    }

    /**
     * Starts the loader of plugin directory, jar files and plugins. <br>
     * Same as {@link #initHotDeployment(String, PluginContainerParameters)} with default
     * parameters.
     */
    public static PluginContainer initHotDeployment(final String containerName)
    {
        return initHotDeployment(containerName, new PluginContainerParameters());
    }

    /**
     * Starts the loader of plugin directory, jar files and plugins. <br>
     * (alias for {@link #initHotDeployment(String)}).
     */
    public static PluginContainer initHotDeployment()
    {
        return initHotDeployment(MAIN_PLUGIN_CONTAINER_NAME);
    }

    /**
     * Returns the hot deployment instance for the container without initializing it. Will return
     * <i>null</i> if not initialized yet. This call is equivalent to
     * <code>tryGetInstance(PluginContainer.MAIN_PLUGIN_CONTAINER_NAME)</code>
     */
    public static PluginContainer tryGetInstance()
    {
        return instances.get(MAIN_PLUGIN_CONTAINER_NAME);
    }

    /**
     * Returns the hot deployment instance for the container without initializing it. Will return
     * <i>null</i> if not initialized yet.
     */
    public static PluginContainer tryGetInstance(final String containerName)
    {
        return instances.get(containerName);
    }

    /**
     * Triggers a load cycle and returns it as soon as a load cycle has been triggered by an event
     * registered before the method call.
     * 
     * @param synchronous If <i>true</i>, the call will block until a load cycles occurs that
     *            includes the effects of the call to this method. That is, the plugin contents or
     *            resources will -- synchronously -- be updated.
     */
    public void refresh(final boolean synchronous)
    {
        if (synchronous)
        {
            // The barrier is fetched before the interrupt, so the latch awaited belongs to a cycle
            // that begins after this request. Interrupting the loader thread is what triggers the
            // cycle.
            final CountDownLatch sync = this.loader.getCycleFinishedBarrier();
            this.loaderThread.interrupt();
            try
            {
                // Blocks for at most 5 seconds. If the cycle is slower, the call returns before
                // its effects are visible.
                sync.await(MAX_TIME_IN_SECS_TO_WAIT_FOR_LOAD_CYCLE, TimeUnit.SECONDS);
            } catch (final InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        } else
        {
            // Asynchronous form: triggers the cycle and returns at once.
            this.loaderThread.interrupt();
        }
    }

    /**
     * Returns the class of a plugin with <var>classname</var>, or <code>null</code> if there is no
     * such plugin.
     */
    public Class<?> tryGetPluginClassByClassname(final String classname)
    {
        return tryGetPluginClassByClassname(classname, Object.class);
    }

    /**
     * Returns the class of a plugin with <var>name</var>, or <code>null</code> if there is no such
     * plugin.
     */
    public Class<?> tryGetPluginClass(final String name)
    {
        return tryGetPluginClass(name, false, Object.class);
    }

    /**
     * Returns the class of a plugin with <var>jarfile</var>, if assignable to <var>clazz</var>,
     * otherwise throws a <code>ClassCastException</code>. If there is no plugin in the provided
     * <var>jarfile</var>, <code>null</code> is returned.
     */
    public <T> Class<T> tryGetPluginClass(final File jarfile, final Class<T> clazz)
    {
        if (jarfile == null)
        {
            return null;
        }
        // Passing true lets an archive changed on disk trigger a blocking refresh before the class
        // is returned.
        final PluginDescriptor desc = tryGetPluginDesc(jarfile, true);
        if (desc == null)
        {
            return null;
        }
        // Throws ClassCastException if the plugin does not implement clazz. Because of this check,
        // the unchecked cast below only returns classes of type clazz.
        checkImplements(desc, clazz);
        return (Class<T>) desc.getPluginClass();
    }

    /**
     * Returns the class of the plugin in <var>jarfile</var>, or <code>null</code> if there is no
     * such plugin.
     */
    public Class<?> tryGetPluginClass(final File jarfile)
    {
        return tryGetPluginClass(jarfile, Object.class);
    }

    /**
     * Returns the {@link PluginInfo} for a plugin specified by <var>classname</var>.
     */
    public PluginInfo tryGetPluginInfoByClassname(final String classname)
    {
        final PluginDescriptor desc = tryGetPluginDesc(classname, true, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginInfo();
    }

    /**
     * Returns the {@link PluginInfo} for a plugin specified by <var>name</var>.
     */
    public PluginInfo tryGetPluginInfo(final String name)
    {
        final PluginDescriptor desc = tryGetPluginDesc(name, false, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginInfo();
    }

    /**
     * Returns the {@link PluginInfo} for a plugin specified by <var>jarfile</var>.
     */
    public PluginInfo tryGetPluginInfo(final File jarfile)
    {
        final PluginDescriptor desc = tryGetPluginDesc(jarfile, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginInfo();
    }

    /**
     * Returns the name of of a plugin with <var>classname</var>, or <code>null</code> if there is
     * no such plugin.
     */
    public String tryGetPluginNameByClassname(final String classname)
    {
        final PluginDescriptor desc = tryGetPluginDesc(classname, true, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginName();
    }

    /**
     * Returns the name of a plugin from <var>jarfile</var>, or <code>null</code> if there is no
     * such plugin.
     */
    public String tryGetPluginName(final File jarfile)
    {
        final PluginDescriptor desc = tryGetPluginDesc(jarfile, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginName();
    }

    /**
     * Returns the classname of a plugin with <var>name</var>, or <code>null</code> if there is no
     * such plugin.
     */
    public String tryGetPluginClassname(final String name)
    {
        final PluginDescriptor desc = tryGetPluginDesc(name, false, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginClassname();
    }

    /**
     * Returns the classname of the plugin in the specified <var>jarfile</var>, or <code>null</code>
     * if there is no such plugin.
     */
    public String tryGetPluginClassname(final File jarfile)
    {
        final PluginDescriptor desc = tryGetPluginDesc(jarfile, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginClassname();
    }

    /**
     * Returns the type of a plugin with <var>classname</var>, or <code>null</code> if there is no
     * such plugin.
     */
    public Class<?> tryGetPluginTypeByClassname(final String classname)
    {
        final PluginDescriptor desc = tryGetPluginDesc(classname, true, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginType();
    }

    /**
     * Returns the type of a plugin with <var>name</var>, or <code>null</code> if there is no such
     * plugin.
     */
    public Class<?> tryGetPluginType(final String name)
    {
        final PluginDescriptor desc = tryGetPluginDesc(name, false, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginType();
    }

    /**
     * Checks whether there is a plugin with <var>classname</var>.
     */
    public boolean hasPluginByClassname(final String classname)
    {
        // Goes through the updating lookup, so even this check can block up to 5 seconds when the
        // plugin's archive has changed.
        return tryGetPluginClassByClassname(classname) != null;
    }

    /**
     * Checks whether there is a plugin with <var>name</var>.
     */
    public boolean hasPlugin(final String name)
    {
        return tryGetPluginClass(name) != null;
    }

    /**
     * Checks whether there is a plugin with <var>classname</var> that has a constructor with the
     * given argument types.
     */
    public boolean hasConstructorByClassname(final String classname,
            final Class<?>... constructorArgumentTypes)
    {
        // A missing plugin gives false. Otherwise the result depends only on whether a constructor
        // with these argument types exists.
        final Class<?> pluginClass = tryGetPluginClassByClassname(classname);
        if (pluginClass == null)
        {
            return false;
        }
        return ReflectionUtils.tryGetConstructor(pluginClass, constructorArgumentTypes) != null;
    }

    /**
     * Checks whether there is a plugin with <var>name</var> that has a constructor with the given
     * argument types.
     */
    public boolean hasConstructor(final String name, final Class<?>... constructorArgumentTypes)
    {
        final Class<?> pluginClass = tryGetPluginClass(name);
        if (pluginClass == null)
        {
            return false;
        }
        return ReflectionUtils.tryGetConstructor(pluginClass, constructorArgumentTypes) != null;
    }

    /**
     * Checks whether there is a plugin in the specified <var>jarfile</var> that has a constructor
     * with the given argument types.
     */
    public boolean hasConstructor(final File jarfile, final Class<?>... constructorArgumentTypes)
    {
        final Class<?> pluginClass = tryGetPluginClass(jarfile);
        if (pluginClass == null)
        {
            return false;
        }
        return ReflectionUtils.tryGetConstructor(pluginClass, constructorArgumentTypes) != null;
    }

    /**
     * Returns the {@link File} of the plugin jar file specified by <var>classname</var>.
     */
    public File tryGetPluginArchiveByClassname(final String classname)
    {
        // Null returns null before the lookup, because a null map key would otherwise be looked
        // up.
        if (classname == null)
        {
            return null;
        }
        final PluginDescriptor desc = tryGetPluginDesc(classname, true, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginArchive();
    }

    /**
     * Returns the {@link File} of the plugin jar file specified by <var>name</var>.
     */
    public File tryGetPluginArchive(final String name)
    {
        if (name == null)
        {
            return null;
        }
        final PluginDescriptor desc = tryGetPluginDesc(name, false, true);
        if (desc == null)
        {
            return null;
        }
        return desc.getPluginArchive();
    }

    /**
     * Returns the <var>resource</var> in <var>pluginArchive</var> as a <code>byte[]</code>.
     */
    public byte[] tryGetPluginResource(final File pluginArchive, final String resource)
    {
        // A null archive gives null without going to the loader.
        if (pluginArchive == null)
        {
            return null;
        }
        // The resource is read through the loader's tryRunLocked for this archive, which passes in
        // the class loader used for the read.
        return this.loader.tryRunLocked(pluginArchive,
                new PluginLoader.ClassLoaderCallable<byte[]>()
                {

                    @Override
                    public byte[] call(final ClassLoader classLoader) throws Exception
                    {
                        final InputStream istream = classLoader.getResourceAsStream(resource);
                        try
                        {
                            final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                            // The whole resource is buffered in memory, and the stream is closed
                            // in the finally block even if the copy throws.
                            IOUtils.copy(istream, ostream);
                            return ostream.toByteArray();
                        } finally
                        {
                            istream.close();
                        }
                    }
                });
    }

    /**
     * Same as {@link #tryGetPluginClassByClassname(String)}, but cast the result to the specified
     * <var>clazz</var> (otherwise a class case exception will be issued). If not class has been
     * found, <code>null</code> is returned.
     */
    public <T> Class<T> tryGetPluginClassByClassname(final String classname, final Class<T> clazz)
    {
        return tryGetPluginClass(classname, true, clazz);
    }

    /**
     * Same as {@link #tryGetPluginClass(String)}, but cast the result to the specified
     * <var>clazz</var> (otherwise a class case exception will be issued). If not class has been
     * found, <code>null</code> is returned.
     */
    public <T> Class<T> tryGetPluginClass(final String name, final Class<T> clazz)
    {
        return tryGetPluginClass(name, false, clazz);
    }

    /**
     * Worker method for {@link #tryGetPluginClass} and {@link #tryGetPluginClassByClassname}.
     */
    @SuppressWarnings("unchecked")
    <T> Class<T> tryGetPluginClass(final String name, boolean useClassname, final Class<T> clazz)
    {
        // The name is used as a class name or a plugin name depending on useClassname. Null
        // returns null before any map access.
        if (name == null)
        {
            return null;
        }
        final PluginDescriptor desc = tryGetPluginDesc(name, useClassname, true);
        if (desc == null)
        {
            return null;
        }
        // A plugin that exists but has the wrong type throws instead of returning null.
        checkImplements(desc, clazz);
        return (Class<T>) desc.getPluginClass();
    }

    private <T> void checkImplements(final PluginDescriptor desc, final Class<T> clazz)
            throws ClassCastException
    {
        // isImplementing decides the type test, and the exception message names both the plugin
        // class and the expected type.
        if (desc.isImplementing(clazz) == false)
        {
            throw new ClassCastException("Class " + desc.getPluginClassname() + " is not a "
                    + clazz.getName());
        }
    }

    /**
     * Looks up a descriptor by plugin name, or by class name when useClassname is true. The map is
     * read under this monitor, but the refresh for an outdated archive runs outside it. If the
     * loader thread calls register or unregister during that cycle, holding the monitor while
     * waiting would stall it until the wait times out.
     */
    PluginDescriptor tryGetPluginDesc(final String name, final boolean useClassname,
            final boolean updateIfOutdated)
    {
        PluginDescriptor desc;
        synchronized (this)
        {
            desc = useClassname ? this.classNameMap.get(name) : this.pluginNameMap.get(name);
        }
        if (updateIfOutdated && updateIfNecessary(desc))
        {
            // The refresh may have replaced the descriptor or removed it, so the map is read
            // again. The result can now be a different descriptor or null.
            synchronized (this)
            {
                desc = useClassname ? this.classNameMap.get(name) : this.pluginNameMap.get(name);
            }
        }
        return desc;
    }

    /**
     * Returns true only if a blocking refresh was run. A null descriptor never triggers one, so a
     * lookup for an unknown plugin never waits for a load cycle.
     */
    private boolean updateIfNecessary(final PluginDescriptor desc)
    {
        if (desc != null && desc.hasPluginArchiveChanged())
        {
            final long start = System.currentTimeMillis();
            refresh(true);
            if (log.isDebugEnabled())
            {
                log.debug("refresh took " + (System.currentTimeMillis() - start) + "ms");
            }
            return true;
        }
        return false;
    }

    PluginDescriptor tryGetPluginDesc(final File jarfile, boolean updateIfOutdated)
    {
        PluginDescriptor desc;
        synchronized (this)
        {
            desc = this.pluginJarMap.get(jarfile);
        }
        if (updateIfOutdated && updateIfNecessary(desc))
        {
            synchronized (this)
            {
                desc = this.pluginJarMap.get(jarfile);
            }
        }
        return desc;
    }

    /**
     * Checks whether a plugin of type <var>workerInterface</var> with the given
     * <var>classname</var> exists and instantiates it. If there is no type known with that
     * classname, will return <var>null</var>. If that type is not assignable to
     * <var>workerInterface</var>, a <code>ClassCastException</code> is thrown.
     * 
     * @param constructorArguments Arguments to be passed to the constructor.
     * @see ReflectionUtils#create(Class, Class, Object...)
     */
    public <T> T tryCreatePluginByClassname(final String classname, final Class<T> workerInterface,
            Object... constructorArguments)
    {
        // The type check runs before instantiation, so a plugin of the wrong type throws
        // ClassCastException without being constructed.
        final Class<T> pluginClass = tryGetPluginClassByClassname(classname, workerInterface);
        if (pluginClass == null)
        {
            return null;
        }
        return ReflectionUtils.create(workerInterface, pluginClass, constructorArguments);
    }

    /**
     * Checks whether a plugin of type <var>workerInterface</var> with the given <var>name</var>
     * exists and instantiates it. If there is no type known with that name, will return
     * <var>null</var>. If that type is not assignable to <var>workerInterface</var>, a
     * <code>ClassCastException</code> is thrown.
     * 
     * @param constructorArguments Arguments to be passed to the constructor.
     * @see ReflectionUtils#create(Class, Class, Object...)
     */
    public <T> T tryCreatePlugin(final String name, final Class<T> workerInterface,
            Object... constructorArguments)
    {
        final Class<T> pluginClass = tryGetPluginClass(name, workerInterface);
        if (pluginClass == null)
        {
            return null;
        }
        return ReflectionUtils.create(workerInterface, pluginClass, constructorArguments);
    }

    /**
     * Checks whether a plugin of type <var>workerInterface</var> in the jar file
     * <var>jarfile</var> exists and instantiates it. If there is no plugin in that jar file, will
     * return <var>null</var>. If that type is not assignable to <var>workerInterface</var>, a
     * <code>ClassCastException</code> is thrown.
     * 
     * @param constructorArguments Arguments to be passed to the constructor.
     * @see ReflectionUtils#create(Class, Class, Object...)
     */
    public <T> T tryCreatePlugin(final File jarfile, final Class<T> workerInterface,
            Object... constructorArguments)
    {
        final Class<T> pluginClass = tryGetPluginClass(jarfile, workerInterface);
        if (pluginClass == null)
        {
            return null;
        }
        return ReflectionUtils.create(workerInterface, pluginClass, constructorArguments);
    }

    /**
     * Returns the classnames of all plugins.
     */
    public synchronized Set<String> getPluginClassnames()
    {
        // Returns a copy, so callers can iterate it without holding the monitor. Later
        // registrations do not show up in it.
        final Set<String> classnames = new HashSet<String>();
        classnames.addAll(this.classNameMap.keySet());
        return classnames;
    }

    /**
     * Returns the names of all plugins.
     */
    public synchronized Set<String> getPluginNames()
    {
        final Set<String> names = new HashSet<String>();
        names.addAll(this.pluginNameMap.keySet());
        return names;
    }

    /**
     * Returns the types of all plugins.
     */
    public synchronized Set<Class<?>> getPluginTypes()
    {
        final Set<Class<?>> types = new HashSet<Class<?>>();
        for (final PluginDescriptor desc : this.classNameMap.values())
        {
            types.add(desc.getPluginType());
        }
        return types;
    }

    /**
     * Returns the classnames of all plugins that are of type <var>pluginType</var>
     */
    public synchronized Set<String> getPluginClassnames(final Class<?> pluginType)
    {
        final Set<String> classnames = new HashSet<String>();
        for (final PluginDescriptor desc : this.classNameMap.values())
        {
            // A null pluginType matches every plugin.
            if (pluginType == null || desc.isImplementing(pluginType))
            {
                classnames.add(desc.getPluginClassname());
            }
        }
        return classnames;
    }

    /**
     * Returns the plugin descriptors of all plugins.
     */
    public synchronized List<PluginDescriptor> getPlugins()
    {
        // A snapshot copy. It keeps descriptors even if they are unregistered after the call.
        return new ArrayList<PluginDescriptor>(this.classNameMap.values());
    }

    /**
     * Returns the plugin descriptors of all plugins that are of type <var>pluginType</var>
     */
    public synchronized List<PluginDescriptor> getPlugins(Class<?> pluginType)
    {
        // Presized to the number of plugins, since at most all of them can match.
        final ArrayList<PluginDescriptor> list =
                new ArrayList<PluginDescriptor>(this.classNameMap.size());
        for (final PluginDescriptor desc : this.classNameMap.values())
        {
            if (pluginType == null || desc.isImplementing(pluginType))
            {
                list.add(desc);
            }
        }
        return list;
    }

    /**
     * Returns the names of all plugins that are of type <var>pluginType</var>
     */
    public synchronized Set<String> getPluginNames(final Class<?> pluginType)
    {
        final Set<String> names = new HashSet<String>();
        for (final PluginDescriptor desc : this.classNameMap.values())
        {
            if (pluginType == null || desc.isImplementing(pluginType))
            {
                names.add(desc.getPluginName());
            }
        }
        return names;
    }

    /**
     * Returns the classnames of all plugins defined in <var>pluginDir</var>.
     */
    public synchronized Set<String> getPluginClassnamesForArchiveDir(File pluginDir)
    {
        final Set<String> classnames = new HashSet<String>();
        final Set<PluginDescriptor> pluginsInPluginDir =
                this.pluginDirToPluginSetMap.get(pluginDir);
        // An unknown directory gives an empty set, not null.
        if (pluginsInPluginDir != null)
        {

            for (final PluginDescriptor desc : pluginsInPluginDir)
            {
                classnames.add(desc.getPluginClassname());
            }
        }
        return classnames;
    }

    /**
     * Returns the names of all plugins defined in <var>pluginDir</var>.
     */
    public synchronized Set<String> getPluginNamesForArchiveDir(File pluginDir)
    {
        final Set<String> names = new HashSet<String>();
        final Set<PluginDescriptor> pluginsInPluginDir =
                this.pluginDirToPluginSetMap.get(pluginDir);
        if (pluginsInPluginDir != null)
        {
            for (final PluginDescriptor desc : pluginsInPluginDir)
            {
                names.add(desc.getPluginName());
            }
        }
        return names;
    }

    /**
     * Returns the classname of the plugin defined in the <var>pluginArchive</var>.
     */
    public synchronized String getPluginClassnameForArchive(File pluginArchive)
    {
        // The archive is found through its parent directory. This works only if getParentFile()
        // equals the descriptor's plugin directory as a path, and File.equals compares paths, not
        // canonical files.
        final Set<PluginDescriptor> pluginsInPluginDir =
                this.pluginDirToPluginSetMap.get(pluginArchive.getParentFile());
        if (pluginsInPluginDir == null)
        {
            return null;
        }
        for (final PluginDescriptor desc : pluginsInPluginDir)
        {
            if (pluginArchive.equals(desc.getPluginArchive()))
            {
                return desc.getPluginClassname();
            }
        }
        return null;
    }

    /**
     * Returns the classnames of all plugins defined in <var>pluginDir</var> that are of type
     * <var>pluginType</var>.
     */
    public synchronized Set<String> getPluginClassnames(final File pluginDir,
            final Class<?> pluginType)
    {
        final Set<String> classnames = new HashSet<String>();
        final Set<PluginDescriptor> pluginsInPluginDir =
                this.pluginDirToPluginSetMap.get(pluginDir);
        if (pluginsInPluginDir != null)
        {

            for (final PluginDescriptor desc : pluginsInPluginDir)
            {
                if (pluginType == null || desc.isImplementing(pluginType))
                {
                    classnames.add(desc.getPluginClassname());
                }
            }
        }
        return classnames;
    }

    /**
     * Returns all plugin classes.
     */
    public synchronized Set<Class<?>> getPluginClasses()
    {
        final Set<Class<?>> plugins = new HashSet<Class<?>>();

        for (final PluginDescriptor desc : this.classNameMap.values())
        {
            plugins.add(desc.getPluginClass());
        }
        return plugins;
    }

    /**
     * Returns all plugin classes that are implementing <var>pluginType</var>.
     */
    public synchronized Set<Class<?>> getPluginClasses(final Class<?> pluginType)
    {
        final Set<Class<?>> plugins = new HashSet<Class<?>>();

        for (final PluginDescriptor desc : this.classNameMap.values())
        {
            if (pluginType == null || desc.isImplementing(pluginType))
            {
                plugins.add(desc.getPluginClass());
            }
        }
        return plugins;
    }

    /**
     * Returns the plugin classes of all plugins defined in <var>pluginDir</var>.
     */
    public Set<Class<?>> getPluginClasses(final File pluginDir)
    {
        // A null type here means no type filter, so all classes from the directory are returned.
        return getPluginClasses(pluginDir, null);
    }

    /**
     * Returns the plugin classes of all plugins defined in <var>pluginDir</var> that are
     * implementing <var>pluginType</var>.
     */
    public synchronized Set<Class<?>> getPluginClasses(final File pluginDir,
            final Class<?> pluginType)
    {
        final Set<Class<?>> plugins = new HashSet<Class<?>>();
        final Set<PluginDescriptor> pluginsInPluginDir =
                this.pluginDirToPluginSetMap.get(pluginDir);
        if (pluginsInPluginDir != null)
        {
            for (final PluginDescriptor desc : pluginsInPluginDir)
            {
                if (pluginType == null || desc.isImplementing(pluginType))
                {
                    plugins.add(desc.getPluginClass());
                }
            }
        }
        return plugins;
    }

    /**
     * Disables a plugin.
     * 
     * @param plugin the plugin to disable.
     * @return <i>false</i>, if either <code>plugin</code> is <code>null</code> or it is not an
     *         active plugin, otherwise the result of disabling it in the loader.
     * @see #getPluginClasses()
     */
    public boolean disablePlugin(final Class<?> plugin)
    {
        // A null argument is logged and reported as false, and nothing is changed.
        if (plugin == null)
        {
            log.warn("disable plugin called with null - ignoring.");
            return false;
        }

        synchronized (this)
        {
            // Only classes registered under their exact class name count as plugins. Other
            // classes are rejected with a warning.
            final PluginDescriptor desc = this.classNameMap.get(plugin.getName());
            if (desc == null)
            {
                log.warn("disable plugin called with class " + plugin.getName()
                        + " that is not a plugin - ignoring.");
                return false;
            }
            // Unregistering first stops lookups from returning the plugin before the loader
            // disables it.
            unregister(desc);
        }
        // The loader is called without this monitor: it locks the plugin's deployment descriptor
        // and then this container, in that order.
        return this.loader.disablePlugin(plugin);
    }

    /**
     * Disables a plugin. You need to call {@link #enablePlugin(File, boolean)} to reverse this.
     * 
     * @return <i>false</i>, if <code>pluginArchive</code> is <code>null</code>, otherwise the
     *         result of disabling it in the loader.
     * @see #getPluginClasses()
     */
    public boolean disablePlugin(final File pluginArchive)
    {
        if (pluginArchive == null)
        {
            log.warn("disable plugin called with null - ignoring.");
            return false;
        }
        synchronized (this)
        {
            // Same parent-directory lookup as getPluginClassnameForArchive. Only the first
            // descriptor with this exact archive path is unregistered.
            final Set<PluginDescriptor> pluginsInPluginDir =
                    pluginDirToPluginSetMap.get(pluginArchive.getParentFile());
            if (pluginsInPluginDir != null)
            {
                for (final PluginDescriptor desc : pluginsInPluginDir)
                {
                    if (desc.getPluginArchive().equals(pluginArchive))
                    {
                        unregister(desc);
                        break;
                    }
                }
            }
        }
        // The loader is asked, without this monitor, to disable the archive even when no
        // registered descriptor matched it.
        return this.loader.disablePlugin(pluginArchive);
    }

    /**
     * Enables a previously disabled plugin <var>archive</var>. The file must still exist and its
     * extension must be ".disabled", otherwise <code>false</code> will be returned. The plugin will
     * subsequently be handled like any other file in the plugin directory.
     * <p>
     * Does nothing if <var>archive</var> is there and is a jar file, already.
     * 
     * @param synchronous If <i>true</i>, the call will block until a load cycles occurs that
     *            includes the effects of the call to this method. That is, the plugin contents or
     *            resources will -- synchronously -- be updated.
     * @return <i>true</i> if the file has been properly enabled and <i>false</i> if it is not
     *         possible to perform the rename.
     */
    public boolean enablePlugin(final File pluginArchive, boolean synchronous)
    {
        // A null archive is logged and gives false without a refresh.
        if (pluginArchive == null)
        {
            log.warn("enable plugin called with null - ignoring.");
            return false;
        }
        if (enableArchiveFile(pluginArchive) == false)
        {
            return false;
        }
        // The refresh runs only after a successful rename, so a failed enable never starts a load
        // cycle.
        refresh(synchronous);
        return true;
    }

    /**
     * Enables a previously disabled plugin <var>archive</var>. The file must still exist and its
     * extension must be ".disabled", otherwise <code>false</code> will be returned. The plugin will
     * subsequently be handled like any other file in the plugin directory.
     * <p>
     * Does nothing if <var>archive</var> is there and is a jar file, already.
     * 
     * @return <i>true</i> if the file has been properly enabled and <i>false</i> if it is not
     *         possible to perform the rename.
     */
    private boolean enableArchiveFile(final File pluginArchive)
    {
        // An existing file ending in ".jar" is treated as already enabled and reports success
        // without renaming.
        if (pluginArchive.isFile() && pluginArchive.getName().endsWith(".jar"))
        {
            return true;
        }
        // Can only enable disabled plugins.
        final File disabledPluginArchive = new File(pluginArchive.getAbsolutePath() + ".disabled");
        if (disabledPluginArchive.isFile() == false)
        {
            return false;
        }
        // Returns false if the rename fails, for example when the target path cannot be written.
        return disabledPluginArchive.renameTo(pluginArchive);
    }

    /**
     * Stops all resources of the plugin container.
     */
    public static void shutdown(String containerName)
    {
        // An unknown or already shut-down name is a no-op.
        PluginContainer instance = instances.get(containerName);
        if (instance == null)
        {
            return;
        }
        instance.shutdownInstance();
        // The name is removed only after the instance has stopped, so initHotDeployment with this
        // name then builds a new container.
        instances.remove(containerName);
    }

    /**
     * Stops all resources of the plugin container.
     */
    public static void shutdown()
    {
        shutdown(MAIN_PLUGIN_CONTAINER_NAME);
    }

    /**
     * Stops all resources of all plugin containers.
     */
    public static void shutdownAll()
    {
        // Every container is stopped first and the registry is cleared afterwards.
        for (PluginContainer instance : instances.values())
        {
            instance.shutdownInstance();
        }
        instances.clear();
    }

    /**
     * The loader is told about the shutdown before its thread is interrupted, so the wake-up from
     * the interrupt comes after that notification.
     */
    private void shutdownInstance()
    {
        final long begin = System.nanoTime();
        this.loader.notifyShutdown();
        log.info("Interrupting loader thread...");
        this.loaderThread.interrupt();
        try
        {
            // 10 Seconds timeout. Joined without this monitor, which the loader needs to finish
            // its cycle.
            this.loaderThread.join(10000);
        } catch (final InterruptedException ie)
        {
            log.info("Interrupted while waiting for plugin loader thread to die.");
            Thread.currentThread().interrupt();
        }
        this.loaderThread = null;
        // middle marks the end of stopping the thread. The first logged time covers only that
        // part. The second also covers releasing the maps, destroying the loader and the optional
        // GC.
        final long middle = System.nanoTime();
        this.classNameMap.clear();
        this.pluginNameMap.clear();
        this.pluginJarMap.clear();
        this.pluginDirToPluginSetMap.clear();
        // Listeners get a single UNREGISTER_PLUGIN event with null class and null archive, which
        // marks the whole container. They do not get one event per plugin.
        this.notifier.notifyListeners(new PluginEvent(
                PluginEvent.PluginEventType.UNREGISTER_PLUGIN, null, null));
        // After this the notifier, maps and loader are null, so this instance must not be used
        // again. A new container has to be created through initHotDeployment.
        this.notifier.clear();
        this.notifier = null;
        this.classNameMap = null;
        this.pluginNameMap = null;
        this.pluginJarMap = null;
        this.pluginDirToPluginSetMap = null;
        log.info("All resources released.");
        this.loader.destroy();
        this.loader = null;
        if (this.runGcOnShutdown)
        {
            // Runs only when runGcOnShutdown was set for the first initialisation under this name.
            // Both calls are requests to the JVM.
            System.gc();
            System.runFinalization();
        }
        final long end = System.nanoTime();
        // Nanoseconds divided by 1e6 give fractional milliseconds, e.g. 4200000 ns becomes "4.2".
        final String msMiddle = String.valueOf((middle - begin) / 1e6);
        final String msTotal = String.valueOf((end - begin) / 1e6);
        log.info(PluginContainer.class.getSimpleName() + " finished (" + msMiddle + "ms/"
                + msTotal + "ms).");
    }

}
