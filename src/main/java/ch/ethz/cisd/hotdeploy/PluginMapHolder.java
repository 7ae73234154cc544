/*
 * Keeps a map from plugin name, or plugin class name, to one worker instance for each registered
 * plugin whose class implements the worker interface, and keeps it in step with the container. The
 * constructor adds a listener to the container before reading the plugins already registered, then
 * fills the map from them; if any instance cannot be built, the listener is removed and the
 * exception rethrown. Later registration or update events put a fresh instance under the plugin's
 * key, unregistration events remove it, and a shutdown event clears the whole map. Other matching
 * events are forwarded to this holder's own listeners after the map has changed; shutdown events
 * are not forwarded.
 */
package ch.ethz.cisd.hotdeploy;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utility class that can be used to synchronize a map of workers with plugin data.
 * <p>
 * An instance of this class can be created and kept as a service in a client application. It will
 * filter all those plugins that are implementing the given worker interface and construct
 * worker instances using the metadata of the plugin.
 * </p>
 * 
 */
public class PluginMapHolder<T>
{
    private static final Log log = LogFactory.getLog(PluginMapHolder.class);

    private PluginContainer container;

    final Class<T> workerInterface;

    private final Map<String, T> instanceMap;

    /**
     * Chooses which container lookup tryGetResource uses, so resource names are the same kind of
     * key as the map's.
     */
    private final boolean isClassName;

    /**
     * Parallel to constructorArgsAlternatives: entry i holds the classes of the argument values at
     * entry i, computed once here.
     */
    private final Class<?>[][] constructorTypeAlternatives;

    private final Object[][] constructorArgsAlternatives;

    private final PluginEventNotifier notifier;

    /**
     * One argument list and keys by plugin name.
     */
    public PluginMapHolder(PluginContainer container, Class<T> workerInterface,
            Object... constructorArgs)
    {
        this(container, workerInterface, false, new Object[][]
            { constructorArgs });
    }

    public PluginMapHolder(PluginContainer container, Class<T> workerInterface,
            boolean useClassNames, Object... constructorArgs)
    {
        this(container, workerInterface, useClassNames, new Object[][]
            { constructorArgs });
    }

    public PluginMapHolder(PluginContainer container, Class<T> workerInterface,
            Object[][] constructorArgsAlternatives)
    {
        this(container, workerInterface, false, constructorArgsAlternatives);
    }

    public PluginMapHolder(PluginContainer container, Class<T> workerInterface,
            boolean useClassnames, Object[][] constructorArgsAlternatives)
    {
        this.container = container;
        this.workerInterface = workerInterface;
        this.instanceMap = Collections.synchronizedMap(new HashMap<String, T>());
        this.isClassName = useClassnames;
        this.constructorArgsAlternatives = constructorArgsAlternatives;
        this.constructorTypeAlternatives = toTypes(constructorArgsAlternatives);
        notifier = new PluginEventNotifier();
        final PluginEventListener listener = new PluginEventListener()
            {
                @Override
                public void pluginChanged(PluginEvent event)
                {
                    if (event.isShutdownEvent())
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Clear plugin map");
                        }
                        instanceMap.clear();
                        return;
                    }
                    // Events without a class, or whose class does not implement the worker
                    // interface, leave the map alone and are not forwarded.
                    if (event.getPluginClass() == null
                            || workerInterface.isAssignableFrom(event.getPluginClass()) == false)
                    {
                        return;
                    }
                    // Same key kind as the initial fill below, so put and remove here hit the
                    // entries made there.
                    String key = useClassnames ? event.getPluginClassname() : event.getPluginName();
                    if (event.isRegistrationOrUpdateEvent())
                    {
                        // If no constructor alternative fits, create throws here, so neither the
                        // map nor this holder's listeners see the event.
                        final T instance = create(event.getPluginClassname());
                        if (log.isDebugEnabled())
                        {
                            log.debug("Set new plugin instance for plugin  " + key);
                        }
                        // Replaces any earlier instance under the same key, which is how an update
                        // swaps in a newly built worker.
                        instanceMap.put(key, instance);
                    } else if (event.isUnregistrationEvent())
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Remove plugin instance for plugin " + key);
                        }
                        instanceMap.remove(key);
                    }
                    notifier.notifyListeners(event);
                }

            };
        // Added before the existing plugins are read, so that a plugin registered while the map is
        // filled is still passed to the listener.
        container.addListener(listener);

        try
        {
            for (PluginDescriptor p : container.getPlugins())
            {
                if (p.isImplementing(workerInterface))
                {
                    final T instance = create(p.getPluginClassname());
                    final String key = useClassnames ? p.getPluginClassname() : p.getPluginName();
                    if (log.isDebugEnabled())
                    {
                        log.debug("Set new plugin instance for plugin  " + key);
                    }
                    instanceMap.put(key, instance);
                }
            }
        } catch (RuntimeException ex)
        {
            // A holder that cannot be built leaves no listener on the container.
            container.removeListener(listener);
            throw ex;
        }
    }

    private static Class<?>[][] toTypes(Object[][] constructorArgsAlternatives)
    {
        final Class<?>[][] types = new Class<?>[constructorArgsAlternatives.length][];
        int idx = 0;
        for (Object[] constructorArgs : constructorArgsAlternatives)
        {
            types[idx++] = ReflectionUtils.getClasses(constructorArgs);
        }
        return types;
    }

    private T create(String pluginClassName)
    {
        // Alternatives are tried in order and the first one the plugin class has a constructor for
        // wins; with alternatives {{ctx}, {}} a class taking the type of ctx gets ctx, otherwise
        // its no-argument constructor is used.
        for (int i = 0; i < constructorTypeAlternatives.length; ++i)
        {
            if (container.hasConstructorByClassname(pluginClassName, constructorTypeAlternatives[i]))
            {
                return container.tryCreatePluginByClassname(pluginClassName, workerInterface,
                        constructorArgsAlternatives[i]);
            }
        }
        throw new IllegalArgumentException(
                "No suitable constructor found for plugin " + pluginClassName);
    }

    public void addListener(PluginEventListener listener)
    {
        notifier.addListener(listener);
    }

    public void removeListener(PluginEventListener listener)
    {
        notifier.removeListener(listener);
    }

    public T tryGet(String name)
    {
        return instanceMap.get(name);
    }

    public Set<String> getPluginNames()
    {
        // This is the live key set of the map, so it changes as plugins are registered or removed.
        return instanceMap.keySet();
    }

    public byte[] tryGetResource(String pluginName, String resource)
    {
        // The name must be the same kind of key used for the map, plugin class name when
        // isClassName is set, plugin name otherwise.
        File pluginArchive =
                isClassName ? container.tryGetPluginArchiveByClassname(pluginName) : container
                        .tryGetPluginArchive(pluginName);
        return container.tryGetPluginResource(pluginArchive, resource);
    }

    public void refresh(boolean synchronous)
    {
        container.refresh(synchronous);
    }
}
