package ch.ethz.cisd.hotdeploy;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A class that notifies an arbitrary number of listeners about changes of a plugin. Newly added
 * listeners won't be notified about past events.
 * <p>
 * This notifier is usually used in a public component first that hides technical details about
 * plugins and just present information which is is of interest for users of the component.
 * Therefore this class is package private.
 * 
 * @see PluginHolder
 */
final class PluginEventNotifier
{
    /**
     * Insertion order is kept, so listeners are notified in the order they were added, and adding
     * the same listener twice has no effect.
     */
    private final Set<PluginEventListener> listeners = new LinkedHashSet<PluginEventListener>();

    public synchronized void addListener(PluginEventListener listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeListener(PluginEventListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Callbacks run while this notifier's lock is held, so an add or remove from another thread
     * waits until every listener has returned. A listener must not add or remove listeners of this
     * notifier from within pluginChanged, because the set would change while it is being iterated.
     */
    synchronized void notifyListeners(PluginEvent event)
    {
        for (PluginEventListener listener : listeners)
        {
            listener.pluginChanged(event);
        }
    }

    synchronized void clear()
    {
        listeners.clear();
    }
}
