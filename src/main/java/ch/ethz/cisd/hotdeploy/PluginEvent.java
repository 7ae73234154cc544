package ch.ethz.cisd.hotdeploy;

import java.io.File;

/**
 * An event about a plugin that is registered, updated or unregistered. The one
 * {@link PluginEventType#UNREGISTER_PLUGIN} event without a class and an archive marks the
 * shutdown of the whole container.
 */
public final class PluginEvent
{
    public enum PluginEventType
    {
        REGISTER_NEW_PLUGIN, UPDATE_PLUGIN, UNREGISTER_PLUGIN
    }

    private final PluginEventType eventType;

    private final Class<?> pluginClass;

    private final File pluginArchive;

    public PluginEvent(PluginEventType eventType, Class<?> pluginClass, File pluginArchive)
    {
        this.eventType = eventType;
        this.pluginClass = pluginClass;
        this.pluginArchive = pluginArchive;
    }

    /** Returns the plugin class, or <code>null</code> for the shutdown event. */
    public Class<?> getPluginClass()
    {
        return pluginClass;
    }

    /** Returns the plugin's class name, or <code>null</code> for the shutdown event. */
    public String getPluginClassname()
    {
        return pluginClass == null ? null : pluginClass.getName();
    }

    /**
     * Returns the name given by the {@link PluginInfo} of the plugin class, else its class name.
     */
    public String getPluginName()
    {
        return PluginDescriptor.getPluginName(pluginClass);
    }

    public boolean isRegistrationOrUpdateEvent()
    {
        return eventType == PluginEventType.REGISTER_NEW_PLUGIN
                || eventType == PluginEventType.UPDATE_PLUGIN;
    }

    public boolean isUnregistrationEvent()
    {
        return eventType == PluginEventType.UNREGISTER_PLUGIN;
    }

    public boolean isShutdownEvent()
    {
        return eventType == PluginEventType.UNREGISTER_PLUGIN && pluginClass == null
                && pluginArchive == null;
    }
}
