package ch.ethz.cisd.hotdeploy;

import ch.systemsx.cisd.base.exceptions.CheckedExceptionTunnel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Can be used to test a plugin. After construction successful, the plugin can be loaded via
 * {@link #getPluginClass()}.
 * <p>
 * <i>Important:</i> Don't forget to call {@link #close()} when done.
 */
public class PluginTester implements Closeable
{

    /**
     * The descriptor's loaded state is the only open/closed flag: the constructor rejects an
     * archive that did not load, and checkOpen rejects calls once it reports unloaded.
     */
    private final PluginDeploymentDesc descriptor;

    /**
     * getErrorMessages and appendToLog read the log back through toString, so the messages come
     * back only for a writer such as StringWriter whose toString returns what was written.
     */
    private final Writer logWriter;

    /**
     * Creates a tester which is able to verify a plugin contained in <code>pluginArchive</code>. A
     * <code>StringWriter</code> is created to contain log messages.
     * <p>
     * Note that all error messages are redirected to the log.
     * 
     * @param pluginArchive The jar file to open.
     * @param requirePluginInfo If <code>true</code> the plug-in to create must have a
     *            {@link PluginInfo} annotation.
     * @throws IllegalArgumentException If the archive does not contain a valid plugin.
     */
    public PluginTester(File pluginArchive, boolean requirePluginInfo)
    {
        // A StringWriter is used so that getErrorMessages can return the collected text.
        this(pluginArchive, new StringWriter(), requirePluginInfo);
    }

    /**
     * Creates a tester which is able to verify a plugin contained in <code>pluginArchive</code>.
     * <p>
     * Note that all error messages are redirected to the log.
     * 
     * @param pluginArchive The jar file to open.
     * @param logWriter Where to write error and other log messages to.
     * @param requirePluginInfo If <code>true</code> the plug-in to create must have a
     *            {@link PluginInfo} annotation.
     * @throws IllegalArgumentException If the archive does not contain a valid plugin.
     */
    public PluginTester(File pluginArchive, Writer logWriter, boolean requirePluginInfo)
    {
        this.descriptor = new PluginDeploymentDesc(pluginArchive, requirePluginInfo);
        this.logWriter = logWriter;
        // Failure to load aborts construction, so no tester exists for an invalid archive and
        // nothing is written to the log here.
        if (descriptor.isLoaded() == false)
        {
            throw new IllegalArgumentException("File " + pluginArchive
                    + " does not contain a valid plugin.");
        }
    }

    /** Throws an exception if the {@link PluginDeploymentDesc} has been {@link #close}d. */
    private void checkOpen() throws IllegalStateException
    {
        if (descriptor.isLoaded() == false)
        {
            throw new IllegalStateException("Plugin has been closed.");
        }
    }

    /**
     * Returns all error messages that have occured. An empty string means that no errors have been
     * detected so far.
     */
    public String getErrorMessages()
    {
        return logWriter.toString();
    }

    /**
     * Returns the plugin class or <code>null</code> if the plugin class has not been found.
     * 
     * @throws IllegalStateException If {@link #close} has already been called before.
     */
    public Class<?> getPluginClass()
    {
        checkOpen();
        return descriptor.getPluginClass();
    }

    /**
     * Tries to create a worker of type <code>workerInterface</code> using the plugin class.
     * <p>
     * Errors during creation are appended to the log.
     * 
     * @param workerInterface The interface of the worker to create.
     * @param constructorArguments Arguments to be passed to the constructor.
     * @return The worker or <code>null</code> in the case of an error.
     */
    public <T> T tryCreatePlugin(Class<T> workerInterface, Object... constructorArguments)
    {
        checkOpen();
        Class<?> pluginClass = getPluginClass();
        try
        {
            // Only a missing constructor, a non-instantiable class, an access violation or an
            // interface mismatch is logged and turned into null; an exception thrown by the
            // plugin's own constructor propagates to the caller.
            return ReflectionUtils.create(workerInterface, pluginClass, constructorArguments);
        } catch (IllegalArgumentException ex)
        {
            appendToLog(ex.getMessage());
        } catch (ClassCastException ex)
        {
            appendToLog(ex.getMessage());
        }
        return null;
    }

    /** Appends a line to the log. */
    private void appendToLog(String msg)
    {
        try
        {
            // A newline goes only between messages, so an empty log still means no errors, and two
            // messages "a" and "b" read "a\nb".
            if (logWriter.toString().isEmpty() == false)
            {
                logWriter.append('\n');
            }
            logWriter.append(msg);
        } catch (IOException ex)
        {
            throw CheckedExceptionTunnel.wrapIfNecessary(ex);
        }
    }

    /**
     * Checks whether the plugin has a constructor with <code>constructorArgumentTypes</code>.
     */
    public boolean hasConstructor(Class<?>... constructorArgumentTypes)
    {
        checkOpen();
        Class<?> pluginClass = getPluginClass();
        // A missing plugin class reports false instead of being handed to the constructor lookup.
        if (pluginClass == null)
        {
            return false;
        }
        // A constructor whose parameters are supertypes of the given types also counts as a match.
        return ReflectionUtils.tryGetConstructor(pluginClass, constructorArgumentTypes) != null;
    }

    /**
     * Returns the plugin class name defined in the plugin archive.
     * 
     * @throws IllegalStateException If {@link #close} has already been called before.
     */
    public String getPluginClassname()
    {
        checkOpen();
        return this.descriptor.getPluginDesc().getPluginClassname();
    }

    /**
     * Returns the plugin name defined in the plugin archive.
     * 
     * @throws IllegalStateException If {@link #close} has already been called before.
     */
    public String getPluginName()
    {
        checkOpen();
        return this.descriptor.getPluginDesc().getPluginName();
    }

    /**
     * Returns the plugin info defined in the plugin archive.
     * 
     * @return the plugin info or <code>null</code> if there is none.
     * @throws IllegalStateException If {@link #close} has already been called before.
     */
    public PluginInfo tryGetPluginInfo()
    {
        checkOpen();
        return this.descriptor.getPluginDesc().getPluginInfo();
    }

    /**
     * Returns the plugin archive opened by this tester.
     * 
     * @throws IllegalStateException If {@link #close} has already been called before.
     */
    public File getPluginArchive()
    {
        checkOpen();
        return descriptor.getPluginArchive();
    }

    @Override
    public void close()
    {
        // After this every accessor that calls checkOpen throws IllegalStateException.
        descriptor.unload();
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Unloads the plugin for callers that never called close.
        close();
        super.finalize();
    }

}
