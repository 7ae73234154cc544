package ch.ethz.cisd.hotdeploy;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The parameters to start a {@link PluginContainer} with. The defaults are: no plugin
 * directories, a scan interval of 1000 milliseconds, no {@link PluginInfo} required and no GC run
 * on shutdown.
 */
public final class PluginContainerParameters
{
    private Collection<File> pluginDirs = Collections.emptyList();

    private long scanIntervalMillis = 1000;

    private boolean requirePluginInfo;

    private boolean runGCOnShutdown;

    /** Sets the directories that are scanned for plugin jar files. */
    public PluginContainerParameters pluginDirs(File... dirs)
    {
        this.pluginDirs = Arrays.asList(dirs);
        return this;
    }

    /**
     * Sets the time between two scans of the plugin directories. With a negative value a scan only
     * runs on {@link PluginContainer#refresh(boolean)} and on changes of the plugin directories.
     */
    public PluginContainerParameters scanIntervalMillis(long millis)
    {
        this.scanIntervalMillis = millis;
        return this;
    }

    /** If <code>true</code>, a plugin class without {@link PluginInfo} is refused. */
    public PluginContainerParameters requirePluginInfo(boolean require)
    {
        this.requirePluginInfo = require;
        return this;
    }

    /** If <code>true</code>, the garbage collector is run when the container shuts down. */
    public PluginContainerParameters runGCOnShutdown(boolean runGC)
    {
        this.runGCOnShutdown = runGC;
        return this;
    }

    public Collection<File> getPluginDirs()
    {
        return pluginDirs;
    }

    public long getScanIntervalMillis()
    {
        return scanIntervalMillis;
    }

    public boolean isRequirePluginInfo()
    {
        return requirePluginInfo;
    }

    public boolean isRunGCOnShutdown()
    {
        return runGCOnShutdown;
    }
}
