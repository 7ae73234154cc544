package ch.ethz.cisd.hotdeploy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the plugin loading and unloading logic.
 * <p>
 * The class implements {@link Runnable}, it thus can be run asynchronously in a separate thread.
 * For this, an instance of it is created and a thread is started, invoking {@link #run()}.
 * </p>
 * <p>
 * This class should not be called directly by client code but rather managed by the
 * {@link PluginContainer} class.
 * </p>
 * <p>
 * The loading can be interrupted by calling {@link #notifyShutdown()} and calling
 * {@link #getCycleFinishedBarrier()} until the returned latch is unlocked.
 * </p>
 * 
 */
final class PluginLoader implements Runnable
{
    /**
     * This callable can be used for example via {@link PluginLoader#tryRunLocked(File, ClassLoaderCallable)}
     * to run a callable with a given class loader instance while the plugin for the archive at the requested path
     * is locked.
     */
    interface ClassLoaderCallable<V>
    {
        V call(ClassLoader cl) throws Exception;
    }

    private static final Log log = LogFactory.getLog(PluginLoader.class);

    private final long scanInterval;

    private final boolean requirePluginInfo;

    private PluginContainer container;

    private Map<File, PluginDeploymentDesc> pluginDescriptions; // mapping of plugin archive to descriptor

    private Map<File, Set<File>> pluginDirToArchiveSetMap; // mapping of plugin directory to set of plugin archives in that directory

    private Map<String, Long> rejectedJarFiles;

    private volatile boolean keepRunning;

    private final Set<File> pluginDirectories;

    private final AtomicReference<CountDownLatch> syncRef;

    private Set<File> toBeDisabled;

    PluginLoader(PluginContainer container, PluginContainerParameters params)
    {
        this.scanInterval = params.getScanIntervalMillis();
        this.requirePluginInfo = params.isRequirePluginInfo();
        log.info("plugin scan interval set to: " + scanInterval + "ms.");
        this.container = container;
        // Concurrent because disablePlugin and tryRunLocked read and change it from other threads.
        this.pluginDescriptions = new ConcurrentHashMap<File, PluginDeploymentDesc>();
        this.pluginDirToArchiveSetMap = new HashMap<File, Set<File>>();
        this.rejectedJarFiles = new HashMap<String, Long>();
        // Synchronized because disablePlugin may add entries from other threads while the loader
        // thread reads them.
        this.toBeDisabled = Collections.synchronizedSet(new HashSet<File>());
        keepRunning = true;
        syncRef = new AtomicReference<CountDownLatch>();

        // Insertion-ordered, so directories are scanned in the order they were added; duplicates
        // are dropped.
        pluginDirectories = new LinkedHashSet<File>();
        pluginDirectories.addAll(params.getPluginDirs());

        log.info("plugin directories set to: " + pluginDirectories);
    }

    Set<File> getPluginDirectories()
    {
        // A copy, so callers never iterate the shared set; as a HashSet it does not keep the scan
        // order.
        Set<File> copy = new HashSet<File>();
        synchronized (pluginDirectories)
        {
            copy.addAll(pluginDirectories);
        }
        return copy;
    }

    void addPluginDirectory(File pluginDirectory)
    {
        synchronized (pluginDirectories)
        {
            pluginDirectories.add(pluginDirectory);
        }
    }

    void addPluginDirectories(Collection<File> pluginDirectoriesToBeAdded)
    {
        synchronized (pluginDirectories)
        {
            pluginDirectories.addAll(pluginDirectoriesToBeAdded);
        }
    }

    void removePluginDirectory(File pluginDirectory)
    {
        synchronized (pluginDirectories)
        {
            pluginDirectories.remove(pluginDirectory);
        }
    }

    void removePluginDirectories(Collection<File> pluginDirectoriesToBeRemoved)
    {
        synchronized (pluginDirectories)
        {
            pluginDirectories.removeAll(pluginDirectoriesToBeRemoved);
        }
    }

    void setPluginDirectories(Collection<File> newPluginDirectories)
    {
        synchronized (pluginDirectories)
        {
            pluginDirectories.clear();
            pluginDirectories.addAll(newPluginDirectories);
        }
    }

    @Override
    public void run()
    {
        log.info("PluginLoader thread started.");
        Set<File> archivesSeen = new HashSet<File>();
        CountDownLatch sync = syncRef.getAndSet(null);
        while (true)
        {
            if (keepRunning == false)
            {
                if (sync != null)
                {
                    sync.countDown();
                }
                log.info("PluginLoader thread finished.");
                return;
            }
            try
            {
                try
                {
                    long begin = System.nanoTime();
                    archivesSeen.clear();

                    final List<File> currentPluginDirs = getPluginDirsWithCleanup();
                    if (log.isDebugEnabled())
                    {
                        log.debug("scanned plugin directories: " + currentPluginDirs);
                    }
                    for (File pluginDir : currentPluginDirs)
                    {
                        final File[] pluginArchives = pluginDir.listFiles();
                        if (log.isDebugEnabled())
                        {
                            log.debug("entries found in directory " + pluginDir.getCanonicalPath()
                                    + ": " + Arrays.toString(pluginArchives));
                        }

                        if (pluginArchives == null)
                        {
                            continue;
                        }

                        for (File pluginArchive : pluginArchives)
                        {
                            // Rejected, disabled, hidden and non-jar entries are not added to
                            // archivesSeen, so a plugin still loaded from such a path is unloaded
                            // at the end of this cycle.
                            if (checkArchiveIsRejected(pluginArchive) || checkArchiveIsDisabled(pluginArchive) || checkPathIsNoJarFile(pluginArchive))
                            {
                                continue;
                            }
                            // Added before the zip check, so an already loaded archive that fails
                            // the check stays registered rather than being treated as vanished.
                            archivesSeen.add(pluginArchive);
                            if (checkPathIsInvalidJarFile(pluginArchive))
                            {
                                continue;
                            }
                            processPlugin(pluginArchive);
                        }
                    }

                    unloadAndUnregisterVanishedArchives(archivesSeen);
                    if (log.isDebugEnabled())
                    {
                        final String ms = String.valueOf(((System.nanoTime() - begin) / 1000000D));
                        log.debug("plugin loader finished run in " + ms + "ms");
                    }
                } catch (Throwable t)
                {
                    if (t.getMessage() != null)
                    {
                        log.error(
                                "Unhandled exception thrown in PluginLoader: " + t.getMessage(), t);
                    } else
                    {
                        log.error("Unhandled exception thrown in PluginLoader: ", t);
                    }
                } 
            }finally {
                if (sync != null)
                {
                    sync.countDown();
                }

                // On shutdown, any latch requested during the last cycle is counted down as well;
                // otherwise a caller of getCycleFinishedBarrier could wait forever on a thread
                // that has already returned.
                if (keepRunning == false)
                {
                    sync = syncRef.get();
                    if (sync != null)
                    {
                        sync.countDown();
                    }
                    log.info("PluginLoader thread finished.");
                    return;
                }
                // Thread.interrupted() clears the flag; an interrupt that arrived during the cycle
                // skips the sleep and starts the next scan at once.
                if (!Thread.interrupted())
                {
                    sleep();
                }
                sync = syncRef.getAndSet(null);
            }
        }
    }
    
    /**
     * Runs the given callable with the class loader of the plugin retrieved from
     * <code>pluginArchive</code> while the plugin's deployment descriptor is locked.
     */
    public <T> T tryRunLocked(File pluginArchive, ClassLoaderCallable<T> callable)
    {
        PluginDeploymentDesc desc = pluginDescriptions.get(pluginArchive);
        if (desc == null)
        {
            return null;
        }
        
        synchronized (desc)
        {
            if (desc.isLoaded() == false)
            {
                return null;
            }
            try
            {
                return callable.call(desc.getClassLoader());
            } catch (Exception ex)
            {
                log.error("Error running callable: " + ex.getMessage(), ex);
                return null;
            }
        }
    }

    /**
     * Synchronized because wait() needs the monitor. A negative scan interval means scans run only
     * when the thread is interrupted; the interrupt ends either wait and is swallowed.
     */
    private synchronized void sleep()
    {
        try
        {
            if (scanInterval < 0)
            {
                while (true)
                {
                    wait(); // do nothing until interrupted
                }
            }
            Thread.sleep(scanInterval);
        } catch (InterruptedException ie)
        {
        }
    }

    private List<File> getPluginDirsWithCleanup()
    {
        List<File> currentPluginDirs = new ArrayList<File>(pluginDirectories.size());
        // copy plugin dirs, so we won't be blocked for long by other threads
        synchronized (pluginDirectories)
        {
            currentPluginDirs.addAll(pluginDirectories);
            List<File> toBeRemoved = new ArrayList<File>();
            // Mark all directories as obsolete that are no longer in the set of plugin dirs
            for (Map.Entry<File, Set<File>> entry : pluginDirToArchiveSetMap.entrySet())
            {
                File pluginDir = entry.getKey();
                Set<File> archives = entry.getValue();
                // Only directories that still hold registered archives are handled; a dropped
                // directory with an empty set keeps its map entry.
                if (pluginDirectories.contains(pluginDir) == false && archives != null
                        && archives.isEmpty() == false)
                {
                    log.info("unregister all plugins in plugin directory " + pluginDir);
                    for (File archive : archives)
                    {
                        unloadAndUnregisterArchive(archive);
                    }
                    toBeRemoved.add(pluginDir);
                }
            }

            // Once a directory is dropped, all rejection records are forgotten, so archives
            // rejected earlier, for instance for a name conflict with a now-unloaded plugin, are
            // tried again.
            if (toBeRemoved.isEmpty() == false)
            {
                rejectedJarFiles.clear();
            }
            // Entries are removed only after the loop over the map's entry set, to avoid a
            // ConcurrentModificationException.
            for (File pluginDir : toBeRemoved)
            {
                pluginDirToArchiveSetMap.remove(pluginDir);
            }
        }
        return currentPluginDirs;
    }

    private void unloadAndUnregisterVanishedArchives(Set<File> archivesSeen)
    {
        // Collected first because unloadAndUnregisterArchive removes entries from
        // pluginDescriptions, which cannot happen while iterating its key set.
        Collection<File> tmpToRemove = new ArrayList<File>();
        for (File archive : pluginDescriptions.keySet())
        {
            if (archivesSeen.contains(archive) == false)
            {
                tmpToRemove.add(archive);
            }
        }
        for (File archive : tmpToRemove)
        {
            unloadAndUnregisterArchive(archive);
        }
    }

    private void unloadAndUnregisterArchive(File archive)
    {
        // Removed before locking; a null result means another path, such as disablePlugin, already
        // removed it, and nothing is unloaded twice.
        PluginDeploymentDesc desc = pluginDescriptions.remove(archive);
        if (desc == null) {
            return;
        }
        synchronized (desc)
        {
            if (desc.isLoaded())
            {
                try
                {
                    container.unregister(desc.getPluginDesc());
                    desc.unload();
                    log.info("remove archive " + archive);
                } catch (Exception pe)
                {
                    log.error("removal of plugin " + archive + " failed: " + pe.getMessage(), pe);
                }
            }
        }
    }

    private PluginDeploymentDesc processPlugin(File pluginArchive)
    {
        final PluginDeploymentDesc desc = pluginDescriptions.get(pluginArchive);
        if (desc != null)
        {
            if (pluginArchive.exists() == false)
            {
                unloadAndUnregisterArchive(pluginArchive);
            }
            processKnownPlugin(pluginArchive, desc);
        } else
        {
            processNewPlugin(pluginArchive);
        }
        return desc;
    }

    private void processNewPlugin(File pluginArchive)
    {
        PluginDeploymentDesc desc = new PluginDeploymentDesc(pluginArchive, requirePluginInfo);
        // A conflicting archive is recorded with its last-modified time and is skipped until that
        // time changes.
        if (pluginConflicts(pluginArchive, desc))
        {
            rejectedJarFiles.put(pluginArchive.getPath(), pluginArchive.lastModified());
            return;
        }

        log.info("load new archive " + pluginArchive);
        if (desc.isLoaded())
        {
            try
            {
                // The archive enters the maps before registration: register fills the container's
                // maps before it notifies the listeners, so a listener that throws leaves the
                // plugin registered, and it is unregistered when its archive goes.
                pluginDescriptions.put(pluginArchive, desc);
                addArchiveToPluginDirMap(pluginArchive.getParentFile(), pluginArchive);
                container.register(desc.getPluginDesc(), true);

            } catch (Exception pe)
            {
                log.error("error registering plugin: " + pe.getMessage(), pe);
            }
        } else
        {
            log.error("no valid plugin found in: " + pluginArchive);
            rejectedJarFiles.put(pluginArchive.getPath(), pluginArchive.lastModified());
        }
    }

    private void processKnownPlugin(File pluginArchive, PluginDeploymentDesc desc)
    {
        synchronized (desc)
        {
            final PluginDescriptor oldPluginDesc = desc.getPluginDesc();
            final boolean reloaded = desc.updatePluginIfChanged();
            if (reloaded == false)
            {
                return;
            }
            final PluginDescriptor newPluginDesc = desc.getPluginDesc();
            // Counts as a new plugin only when the class name changed; a first load with no
            // previous descriptor, or a reload of the same class, is registered as an update.
            final boolean newPlugin =
                    (oldPluginDesc != null && oldPluginDesc.getPluginClassname().equals(
                            newPluginDesc.getPluginClassname()) == false);
            if (newPlugin)
            {
                container.unregister(oldPluginDesc);
                if (log.isDebugEnabled())
                {
                    log.debug("archive " + pluginArchive.getName() + ": replacing plugin "
                            + oldPluginDesc.getPluginClassname() + " with "
                            + newPluginDesc.getPluginClassname());
                }
            }
            container.register(newPluginDesc, newPlugin);
        }
    }

    private boolean pluginConflicts(File pluginArchive, PluginDeploymentDesc desc)
    {
        // Without a plugin class no conflict can be determined.
        final Class<?> pluginClass = desc.getPluginClass();
        if (pluginClass == null)
        {
            return false;
        }
        // The class name is checked before the plugin name; either match rejects the new archive.
        PluginDescriptor registeredPluginDesc =
                container.tryGetPluginDesc(pluginClass.getName(), true, false);
        if (registeredPluginDesc != null)
        {
            log.warn("ignoring new archive " + pluginArchive + " as plugin class "
                    + desc.getPluginClass().getName() + " registered from "
                    + registeredPluginDesc.getPluginArchive());
            return true;

        }
        registeredPluginDesc =
                container.tryGetPluginDesc(desc.getPluginDesc().getPluginName(), false, false);
        if (registeredPluginDesc != null)
        {
            log.warn("ignoring new archive " + pluginArchive + " as plugin "
                    + desc.getPluginDesc().getPluginName() + " (classname: "
                    + desc.getPluginClass().getName() + ") is already registered from "
                    + registeredPluginDesc.getPluginArchive());
            return true;
        }
        return false;
    }

    private boolean checkPathIsInvalidJarFile(File pluginArchive)
    {
        if (isValidJarArchive(pluginArchive) == false)
        {
            log.warn("archive is not a valid jar file: " + pluginArchive);
            rejectedJarFiles.put(pluginArchive.getPath(), pluginArchive.lastModified());
            return true;
        }
        return false;
    }

    /**
     * Only checks that the file opens as a zip; any I/O error counts as invalid, and
     * checkPathIsInvalidJarFile then rejects the file until its last-modified time changes.
     */
    private boolean isValidJarArchive(File file)
    {
        boolean isArchive = true;
        ZipFile zipFile = null;
        try
        {
            try
            {
                zipFile = new ZipFile(file);
            } catch (ZipException zipCorrupted)
            {
                isArchive = false;
            } catch (IOException anyIOError)
            {
                isArchive = false;
            }
        } finally
        {
            if (zipFile != null)
            {
                try
                {
                    zipFile.close();
                } catch (IOException ioe)
                {
                    log.error(
                            "Error while closing zip file: " + ioe.getMessage(), ioe);
                }
            }
        }
        return isArchive;
    }

    private boolean checkPathIsNoJarFile(File pluginArchive)
    {
        if (pluginArchive.isHidden() || pluginArchive.isFile() == false)
        {
            return true;
        }
        // The suffix check is case-sensitive, so "a.JAR" is skipped.
        if (pluginArchive.getName().endsWith(".jar") == false)
        {
            // we accept only JAR files as plugin
            return true;
        }
        return false;
    }

    private boolean checkArchiveIsRejected(File pluginArchive)
    {
        final Long rejectedJarFileLastModified = rejectedJarFiles.get(pluginArchive.getPath());
        // Any change of the last-modified time, forward or backward, re-admits the archive.
        if (rejectedJarFileLastModified != null
                && pluginArchive.lastModified() == rejectedJarFileLastModified)
        {
            return true;
        }
        return false;
    }

    private boolean checkArchiveIsDisabled(File pluginArchive)
    {
        if (toBeDisabled.contains(pluginArchive))
        {
            if (pluginArchive.exists())
            {
                // Collecting and finalizing twice lets unreachable objects that still hold the
                // file open release it before the rename.
                System.runFinalization();
                System.gc();
                System.runFinalization();
                System.gc();
                if (disableArchiveFile(pluginArchive))
                {
                    toBeDisabled.remove(pluginArchive);
                } else
                {
                    log.warn("plugin archive " + pluginArchive + " could not be disabled.");
                }

            } else
            {
                toBeDisabled.remove(pluginArchive);
            }
            // Always true while pending, so the archive is never loaded and, not being seen, gets
            // unloaded at the end of the cycle. A failed rename keeps it pending and is retried
            // every cycle.
            return true;
        }
        return false;
    }

    private void addArchiveToPluginDirMap(File pluginDir, File archive)
    {
        Set<File> archivesInDir = pluginDirToArchiveSetMap.get(pluginDir);
        if (archivesInDir == null)
        {
            archivesInDir = new HashSet<File>();
            pluginDirToArchiveSetMap.put(pluginDir, archivesInDir);
        }
        archivesInDir.add(archive);
    }

    /**
     * Unregisters the plugin loaded from the given <var>archive</var> and disables the archive by
     * renaming the archive file. If renaming fails, it is retried in later scan cycles.
     */
    public boolean disablePlugin(File archive)
    {
        boolean disabled = false; // true once a non-null archive has been handled
        if (archive == null)
        {
            log.warn("disable plugin called with null - ignoring.");
        } else
        {
            PluginDeploymentDesc desc = pluginDescriptions.get(archive);
            if (desc == null)
            {
                log.warn("plugin with given archive name (" + archive + ") not found.");
            } else
            {
                synchronized (desc)
                {
                    container.unregister(desc.getPluginDesc());
                    pluginDescriptions.remove(archive);
                    log.info("plugin from plugin archive map removed.");
                    desc.unload();
                }
            }
            // Drops the local reference so the garbage collection below can reclaim the unloaded
            // descriptor.
            desc = null;
            System.gc();
            System.runFinalization();
            System.gc();
            System.runFinalization();
            if (disableArchiveFile(archive))
            {
                toBeDisabled.remove(archive);
            } else
            {
                // A failed rename is left to checkArchiveIsDisabled, which retries it on each
                // scan.
                toBeDisabled.add(archive);
            }

            disabled = true;
        }
        return disabled;
    }

    private boolean disableArchiveFile(File archive)
    {
        if (archive.isFile() == false)
        {
            // always return success if archive file does not exist
            return true;
        }
        // For example "/p/a.jar" becomes "/p/a.jar.disabled", which no longer ends in ".jar" and
        // is ignored by later scans.
        return archive.renameTo(new File(archive.getAbsolutePath() + ".disabled"));
    }

    /**
     * Disables the plugin containing the given <var>plugin</var> class, see
     * {@link #disablePlugin(File)}.
     * @param plugin the <var>plugin</var> class contained in the plugin to be disabled.
     */
    public boolean disablePlugin(Class<?> plugin)
    {
        if (plugin == null)
        {
            log.warn("disable plugin called with null - ignoring.");
            return false;
        }
        File archive = getArchive(plugin);
        if (archive == null)
        {
            String msg = "disable plugin: plugin not found (" + plugin.getName() + ").";
            log.error(msg, new Exception(msg));
            return false;
        }
        return disablePlugin(archive);
    }

    private File getArchive(Class<?> pluginClass)
    {
        for (PluginDeploymentDesc desc : pluginDescriptions.values())
        {
            synchronized (desc)
            {
                if (desc.getPluginClass().getName().equals(pluginClass.getName()))
                {
                    return desc.getPluginArchive();
                }
            }
        }
        return null;
    }

    /**
     * Returns a {@link CountDownLatch} which can be waited on to check whether a run cycle is
     * finished. Note that returning from waiting on the latch must not imply that a complete run
     * cycle has passed because it can be interrupted by arbitrarily many complete cycles up to the
     * point of time when returning from await.
     */
    CountDownLatch getCycleFinishedBarrier()
    {
        // After shutdown no further cycle will count a latch down, so an already open latch is
        // returned.
        if (keepRunning == false)
        {
            return new CountDownLatch(0);
        }

        CountDownLatch sync;
        CountDownLatch newSync;
        // Concurrent callers end up sharing one pending latch; the compare-and-set repeats if
        // another caller installed a latch first.
        do
        {
            sync = syncRef.get();
            if (sync != null)
            {
                // a barrier is already pending
                return sync;
            }
            // at least one cycle must be finished
            newSync = new CountDownLatch(1);
        } while (syncRef.compareAndSet(sync, newSync) == false);
        return newSync;
    }

    /**
     * Notifies the thread that execution should stop. Even though most of the time the thread will
     * terminate soon and will thus sanely terminate, it is not guaranteed that the thread stops
     * soon. It might even just not be started yet. Thus the only safe way to ensure that the thread
     * has finished is by waiting on the barrier returned by {@link #getCycleFinishedBarrier()}.
     */
    void notifyShutdown()
    {
        keepRunning = false;
    }

    /**
     * Nulls the maps and the container, so this loader cannot be used after destroy.
     */
    void destroy()
    {
        for (PluginDeploymentDesc desc : pluginDescriptions.values())
        {
            desc.unload();
        }
        log.info("All plugin archives unloaded.");
        pluginDescriptions.clear();
        pluginDescriptions = null;
        pluginDirToArchiveSetMap.clear();
        pluginDirToArchiveSetMap = null;
        toBeDisabled.clear();
        toBeDisabled = null;
        container = null;
        log.info("All resources released. PluginLoader finished.");
    }

}
