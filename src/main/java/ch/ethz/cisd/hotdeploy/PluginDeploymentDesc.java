package ch.ethz.cisd.hotdeploy;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The handle on one plugin archive: opens the jar in a class loader of its own and loads the
 * plugin class that the <code>Main-Class</code> attribute of the jar's manifest names. An archive
 * without a valid plugin leaves this handle not loaded; the reason is logged.
 */
final class PluginDeploymentDesc
{
    private static final Log log = LogFactory.getLog(PluginDeploymentDesc.class);

    private final File pluginArchive;

    private final boolean requirePluginInfo;

    /** The last-modified time of the archive at the last load attempt. */
    private long archiveLastModified;

    private URLClassLoader classLoader;

    private PluginDescriptor pluginDesc;

    PluginDeploymentDesc(File pluginArchive, boolean requirePluginInfo)
    {
        this.pluginArchive = pluginArchive;
        this.requirePluginInfo = requirePluginInfo;
        load();
    }

    private void load()
    {
        archiveLastModified = pluginArchive.lastModified();
        try
        {
            final String pluginClassname = tryGetPluginClassname();
            if (pluginClassname == null)
            {
                log.error("archive " + pluginArchive + " names no Main-Class in its manifest.");
                return;
            }
            // The parent sees the caller's classes, such as the interfaces a plugin implements.
            classLoader = new URLClassLoader(new URL[]
                { pluginArchive.toURI().toURL() }, Thread.currentThread().getContextClassLoader());
            final Class<?> pluginClass = classLoader.loadClass(pluginClassname);
            if (requirePluginInfo && pluginClass.getAnnotation(PluginInfo.class) == null)
            {
                log.error("plugin class " + pluginClassname + " in archive " + pluginArchive
                        + " has no @" + PluginInfo.class.getSimpleName() + ".");
                unload();
                return;
            }
            pluginDesc = new PluginDescriptor(pluginClass, pluginArchive, archiveLastModified);
        } catch (Exception | LinkageError ex)
        {
            log.error("cannot load plugin from archive " + pluginArchive + ": " + ex, ex);
            unload();
        }
    }

    private String tryGetPluginClassname() throws IOException
    {
        try (JarFile jarFile = new JarFile(pluginArchive))
        {
            final Manifest manifest = jarFile.getManifest();
            return (manifest == null) ? null : manifest.getMainAttributes().getValue(
                    Attributes.Name.MAIN_CLASS);
        }
    }

    boolean isLoaded()
    {
        return pluginDesc != null;
    }

    /** Returns the descriptor of the loaded plugin, or <code>null</code> if none is loaded. */
    PluginDescriptor getPluginDesc()
    {
        return pluginDesc;
    }

    /** Returns the loaded plugin class, or <code>null</code> if none is loaded. */
    Class<?> getPluginClass()
    {
        return (pluginDesc == null) ? null : pluginDesc.getPluginClass();
    }

    File getPluginArchive()
    {
        return pluginArchive;
    }

    ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /** Closes the class loader, which releases the archive. */
    void unload()
    {
        pluginDesc = null;
        close(classLoader);
        classLoader = null;
    }

    private void close(URLClassLoader loader)
    {
        if (loader != null)
        {
            try
            {
                loader.close();
            } catch (IOException ex)
            {
                log.warn("cannot close class loader of archive " + pluginArchive + ": " + ex);
            }
        }
    }

    /**
     * Loads the archive again in a new class loader if its last-modified time has changed. If the
     * new version holds no valid plugin, the loaded version stays.
     * 
     * @return <code>true</code> if a new version of the plugin has been loaded.
     */
    boolean updatePluginIfChanged()
    {
        if (pluginArchive.lastModified() == archiveLastModified)
        {
            return false;
        }
        final URLClassLoader oldClassLoader = classLoader;
        final PluginDescriptor oldPluginDesc = pluginDesc;
        classLoader = null;
        pluginDesc = null;
        load();
        if (isLoaded() == false)
        {
            classLoader = oldClassLoader;
            pluginDesc = oldPluginDesc;
            return false;
        }
        close(oldClassLoader);
        return true;
    }
}
