package ch.ethz.cisd.hotdeploy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for a plugin class that provides a plugin type and a name to be used as main key in
 * the {@link PluginContainer}. More than one class belonging to the same <tt>pluginType</tt> can be
 * loaded with the same <tt>name</tt>, but only the most recent version will be available in the
 * {@link PluginContainer}. In order to staying backward compatible you can define a plugin class
 * for version 1.0 and another one for version 2.0 with the same plugin name. However, once you
 * register the first plugin of version 2.0, the first plugin of version 1.0 won't be available
 * anymore. Of course when this new version of you plugin part needs to access resources of the old
 * version of your plugin part you have to save the old one and make it available with the new
 * version of the plugin. In particular this means you will have two plugin versions
 * active/registered at the same time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginInfo
{

    /** The interface this plugin belongs to. */
    Class<?> pluginType();

    /**
     * A name which fully qualifies the plugin in combination with {@link #pluginType()} and which
     * will stay constant while updating the plugin to a newer version.
     */
    String name();

    /** The major version number of the plugin. Default: 1. */
    int majorVersion() default 1;

    /** The minor number of the plugin. Default: 0. */
    int minorVersion() default 0;
}
