package ch.ethz.cisd.hotdeploy;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class that holds an instance of a plugin. The instance can be accessed convenient with
 * {@link #tryGetInstance()} and is updated whenever the plugin changes.
 * <p>
 * <strong>Important:</strong> When finished with your operation on the instance for which you used
 * {@link #tryGetInstance()}, call {@link #refresh(boolean)} which will refresh and hence release all
 * old resources.
 * </p>
 */
public class PluginHolder<T> extends PluginInfoProvider
{
    private static final Log log = LogFactory.getLog(PluginHolder.class);

    private final Class<T> workerInterface;

    private final Object[] constructorArgs;

    private T instance;

    /**
     * Constructor with mandatory arguments. Should only be created by
     * {@link PluginContainer#createPluginHolder(String, String, Class, Object...)} and
     * {@link PluginContainer#createPluginInstanceHolder(String, Class, Object...)}.
     * <p>
     * Note that this will immediately try to create a plugin instance. If no plugin with this name
     * is present in the beginning, then {@link #tryGetInstance()} will return <code>null</code>.
     * </p>
     */
    public PluginHolder(PluginContainer container, String pluginName, Class<T> pluginInterface,
            Object... constructorArgs)
    {
        this(container, pluginName, false, pluginInterface, constructorArgs);
    }

    /**
     * Constructor with mandatory and optional arguments. Should only be created by
     * {@link PluginContainer#createPluginHolder(String, String, Class, Object...)} and
     * {@link PluginContainer#createPluginInstanceHolder(String, Class, Object...)}.
     * <p>
     * Note that this will immediately try to create a plugin instance. If no plugin with this name
     * is present in the beginning, then {@link #tryGetInstance()} will return <code>null</code>.
     * </p>
     */
    public PluginHolder(PluginContainer container, String pluginName, boolean isClassName,
            Class<T> workerInterface, Object... constructorArgs)
    {
        super(container, pluginName, isClassName);
        this.workerInterface = workerInterface;
        this.constructorArgs = constructorArgs;
        // The instance is created eagerly. It stays null until a registration or update event
        // arrives for a plugin that is not present yet.
        instance = isClassName ? container.tryCreatePluginByClassname(pluginName, workerInterface,
                constructorArgs) : container.tryCreatePlugin(pluginName, workerInterface, constructorArgs);
    }

    @Override
    protected void processEvent(PluginEvent event)
    {
        // Every other event, such as a removal or a shutdown, clears the instance. tryGetInstance
        // then returns null until the next registration.
        if (event.isRegistrationOrUpdateEvent())
        {
            // A fresh instance is built for every registration or update. Instances handed out
            // earlier stay with their callers and keep the class they were created from. Creation
            // happens outside the lock, so tryGetInstance is not blocked while it runs.
            final T newInstance = isClassName ? container.tryCreatePluginByClassname(pluginName,
                    workerInterface, constructorArgs) : container.tryCreatePlugin(pluginName,
                    workerInterface, constructorArgs);
            if (log.isDebugEnabled())
            {
                log.debug("Set new plugin instance for plugin " + pluginName);
            }
            setInstance(newInstance, event);
        } else
        {
            if (log.isDebugEnabled())
            {
                log.debug("Remove plugin instance for plugin " + pluginName);
            }
            setInstance(null, event);
        }
        // Listeners are informed only after the instance has been swapped, so a listener calling
        // tryGetInstance sees the new value or null.
        super.processEvent(event);
    }

    synchronized void setInstance(T newInstance, PluginEvent event)
    {
        instance = newInstance;
    }

    /**
     * Tries to return the most recent instance of the plugin. Even if this method returns a
     * non-<code>null</code> value, the used plugin might already have been updated but, as it is
     * used now, this returned instance is not affected by this.
     * <p>
     * <strong>Important:</strong> Once you are done with your operations, call
     * {@link #refresh(boolean)} which will refresh all old resources.
     * </p>
     * 
     * @return A valid instance or <code>null</code> if no plugin with the specified name is found
     *         in the container.
     */
    public synchronized T tryGetInstance()
    {
        return instance;
    }

    /**
     * Tries to fetch the resource from the class loader for the defined plugin name. Returns
     * <code>null</code> if the loaded does not know such a resource or there is no plugin with this
     * name registered.
     */
    public byte[] tryGetResource(String resource)
    {
        // The archive is looked up again on every call, so the resource comes from the plugin
        // version that is current at that moment.
        final File pluginArchive =
                isClassName ? container.tryGetPluginArchiveByClassname(pluginName) : container
                        .tryGetPluginArchive(pluginName);
        return container.tryGetPluginResource(pluginArchive, resource);
    }

    /**
     * Release all resources.
     * 
     * @see PluginContainer#refresh(boolean)
     */
    public void refresh(boolean synchronous)
    {
        // This refreshes the whole container, not only this plugin.
        container.refresh(synchronous);
    }

}
