package ch.ethz.cisd.hotdeploy;

import java.io.File;

/**
 * Describes one loaded plugin: its class, the {@link PluginInfo} of that class and the archive it
 * was loaded from.
 */
public final class PluginDescriptor
{
    private final Class<?> pluginClass;

    private final File pluginArchive;

    private final long archiveLastModified;

    PluginDescriptor(Class<?> pluginClass, File pluginArchive, long archiveLastModified)
    {
        this.pluginClass = pluginClass;
        this.pluginArchive = pluginArchive;
        this.archiveLastModified = archiveLastModified;
    }

    /** Returns the name of the {@link PluginInfo} of <var>pluginClass</var>, else its class name. */
    static String getPluginName(Class<?> pluginClass)
    {
        if (pluginClass == null)
        {
            return null;
        }
        final PluginInfo info = pluginClass.getAnnotation(PluginInfo.class);
        return info == null ? pluginClass.getName() : info.name();
    }

    public Class<?> getPluginClass()
    {
        return pluginClass;
    }

    public String getPluginClassname()
    {
        return pluginClass.getName();
    }

    /** Returns the {@link PluginInfo} of the plugin class, or <code>null</code> if it has none. */
    public PluginInfo getPluginInfo()
    {
        return pluginClass.getAnnotation(PluginInfo.class);
    }

    /** Returns the name given by the {@link PluginInfo}, else the class name. */
    public String getPluginName()
    {
        return getPluginName(pluginClass);
    }

    /** Returns the type given by the {@link PluginInfo}, else the plugin class itself. */
    public Class<?> getPluginType()
    {
        final PluginInfo info = getPluginInfo();
        return info == null ? pluginClass : info.pluginType();
    }

    public File getPluginArchive()
    {
        return pluginArchive;
    }

    /** Returns the directory that holds the plugin archive. */
    public File getPluginDirectory()
    {
        return pluginArchive.getParentFile();
    }

    /** Returns <code>true</code> if the plugin class can be assigned to <var>type</var>. */
    public boolean isImplementing(Class<?> type)
    {
        return type.isAssignableFrom(pluginClass);
    }

    /**
     * Returns <code>true</code> if the archive was changed or removed since the plugin was loaded.
     */
    public boolean hasPluginArchiveChanged()
    {
        return pluginArchive.lastModified() != archiveLastModified;
    }
}
