package ch.ethz.cisd.hotdeploy;

import java.io.File;

/**
 * Provides methods to access information on a plugin, e.g. its associated class.
 * <p>
 * When a plugin comes and goes it sends a corresponding event to its listeners.
 * 
 * @see PluginEventListener
 * @see PluginEventListener#pluginChanged(PluginEvent)
 */
public class PluginInfoProvider
{
    /**
     * These fields are package visible so that PluginHolder and PluginFactory can read them
     * directly.
     */
    final PluginContainer container;

    final String pluginName;

    final boolean isClassName;

    private final PluginEventNotifier notifier;

    /**
     * Constructor with mandatory arguments.
     * 
     * @param container The {@link PluginContainer} responsible for this plugin.
     * @param pluginName The name of the plugin (within the {@link PluginContainer}).
     */
    public PluginInfoProvider(PluginContainer container, String pluginName)
    {
        this(container, pluginName, false);
    }

    /**
     * Constructor with mandatory arguments.
     * 
     * @param container The {@link PluginContainer} responsible for this plugin.
     * @param pluginNameOrClassname Either the name of the plugin (within the
     *            {@link PluginContainer}) or its classname. If <var>isClassName</var> is
     *            <code>true</code> the parameter is interpreted as a classname. If it is
     *            <code>false</code> the parameter is interpreted as plugin name.
     * @param isClassName If <code>true</code> then <var>pluginNameOrClassname</var> is interpreted
     *            as a classname, otherwise it is interpreted as plugin name
     */
    public PluginInfoProvider(PluginContainer container, final String pluginNameOrClassname, final boolean isClassName)
    {
        this.container = container;
        this.pluginName = pluginNameOrClassname;
        this.isClassName = isClassName;
        notifier = new PluginEventNotifier();
        // The anonymous listener references this provider, so the container keeps the provider
        // reachable for as long as the listener stays registered.
        container.addListener(new PluginEventListener()
            {
                @Override
                public void pluginChanged(PluginEvent event)
                {
                    // Shutdown events reach every provider. Any other event passes only if its
                    // class name or plugin name, depending on isClassName, equals the stored name
                    // exactly.
                    if (event.isShutdownEvent()
                            || (isClassName ? pluginNameOrClassname.equals(event.getPluginClassname())
                                    : pluginNameOrClassname.equals(event.getPluginName())))
                    {
                        PluginInfoProvider.this.processEvent(event);
                    }
                }
            });
    }

    /**
     * Hook for subclasses to process events that are of interest for them. You must call
     * <code>super.processEvent(event)</code> if you want your listeners to get informed about this
     * event.
     */
    protected void processEvent(PluginEvent event)
    {
        // Only events that passed the filter in the container listener get here. An override that
        // skips this call keeps them from this provider's listeners.
        notifier.notifyListeners(event);
    }

    /**
     * Add a listener to listen to any changes in the plugin (but only if you attach to the plugin
     * after you have created a {@link PluginInfoProvider}).
     */
    public void addListener(PluginEventListener listener)
    {
        notifier.addListener(listener);
    }

    /**
     * Remove a listener from the update notifier of this plugin.
     */
    public void removeListener(PluginEventListener listener)
    {
        notifier.removeListener(listener);
    }

    /** Test whether the plugin provides such a constructor. */
    public boolean hasConstructor(Class<?>... constructorArgumentTypes)
    {
        return isClassName ? container.hasConstructorByClassname(pluginName,
                constructorArgumentTypes) : container.hasConstructor(pluginName,
                constructorArgumentTypes);
    }

    /** Test whether the plugin provides a constructor with such arguments. */
    public boolean hasConstructor(Object... constructorArgs)
    {
        return hasConstructor(ReflectionUtils.getClasses(constructorArgs));
    }

    /** Call this only when the plugin is stable! */
    public Class<?> tryGetPluginClass()
    {
        return isClassName ? container.tryGetPluginClassByClassname(pluginName) : container
                .tryGetPluginClass(pluginName);
    }

    /** Call this only when the plugin is stable! */
    public String tryGetPluginClassname()
    {
        // In class name mode the name is returned as is, even if no such plugin is loaded. In
        // plugin name mode the result is null when the container has no class for the name.
        if (isClassName)
        {
            return pluginName;
        } else
        {
            final Class<?> clazz = container.tryGetPluginClass(pluginName);
            return clazz == null ? null : clazz.getName();
        }
    }

    /**
     * Return the plugin name, e.g. as specified in the <code>name</code> part of the the
     * <var>@PluginInfo</var> annotation of the plugin class, or, if not such annotation was found,
     * just <var>pluginName</var>.
     */
    public String getPluginName()
    {
        // Only the class name mode consults the annotation. In plugin name mode the stored name is
        // returned without any container lookup.
        if (isClassName)
        {
            final PluginInfo info = container.tryGetPluginInfoByClassname(pluginName);
            if (info != null)
            {
                return info.name();
            }
            return pluginName;
        } else
        {
            return pluginName;
        }
    }

    /**
     * Return the plugin type, e.g. as specified in the <code>pluginType</code> part of the the
     * <var>@PluginInfo</var> annotation of the plugin class, or, if not such annotation was found,
     * the plugin class itself (<code>null</code> if that is not found either).
     */
    public Class<?> getPluginType()
    {
        final PluginInfo info =
                isClassName ? container.tryGetPluginInfoByClassname(pluginName) : container
                        .tryGetPluginInfo(pluginName);
        if (info != null)
        {
            return info.pluginType();
        }
        // This falls back to the plugin class itself, which is null if the container has no class
        // for the name either.
        return tryGetPluginClass();
    }

    /**
     * Returns the major version number, or <code>-1</code> if no plugin info is present.
     */
    public int getMajorVersion()
    {
        final PluginInfo info =
                isClassName ? container.tryGetPluginInfoByClassname(pluginName) : container
                        .tryGetPluginInfo(pluginName);
        if (info != null)
        {
            return info.majorVersion();
        }
        // Annotations default to major version 1 and minor version 0, so -1 separates "no info"
        // from an annotation that uses the defaults.
        return -1;
    }

    /**
     * Returns the minor version number, or <code>-1</code> if no plugin info is present.
     */
    public int getMinorVersion()
    {
        final PluginInfo info =
                isClassName ? container.tryGetPluginInfoByClassname(pluginName) : container
                        .tryGetPluginInfo(pluginName);
        if (info != null)
        {
            return info.minorVersion();
        }
        return -1;
    }

    /**
     * Returns the current plugin archive.
     */
    public File tryGetPluginArchive()
    {
        return isClassName ? container.tryGetPluginArchiveByClassname(pluginName) : container
                .tryGetPluginArchive(pluginName);
    }
}
