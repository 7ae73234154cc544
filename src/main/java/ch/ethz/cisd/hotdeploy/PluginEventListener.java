package ch.ethz.cisd.hotdeploy;

/**
 * A listener that is told when a plugin is registered, updated or unregistered, and when its
 * container shuts down.
 */
public interface PluginEventListener
{
    void pluginChanged(PluginEvent event);
}
