package ch.ethz.cisd.hotdeploy;

/**
 * A plugin factory attached to a plugin with a given name for a specified worker interface.
 */
public final class PluginFactory<T> extends PluginInfoProvider
{
    private final Class<T> pluginType;

    private final Object[] defaultConstructorArgs;

    /**
     * Constructor. Should only be used via
     * {@link PluginContainer#createPluginFactory(String, String, Class, Object[])}.
     */
    public PluginFactory(PluginContainer container, String pluginName, boolean isClassName, Class<T> pluginType,
            Object[] defaultConstructorArgs)
    {
        super(container, pluginName, isClassName);
        this.pluginType = pluginType;
        this.defaultConstructorArgs = defaultConstructorArgs;
    }

    /**
     * Instantiates a plugin from the factory. If <code>constructorArgs</code> is empty then the
     * default constructor that was specified in
     * {@link PluginContainer#createPluginFactory(String, String, Class, Object[])} will be used.
     * <p>
     * Note that the type of the constructor arguments are matched at runtime and hence decided
     * whether the call of this method will be successful or not.
     * </p>
     * 
     * @param constructorArgs Arbitrary number of constructor arguments. Can be empty.
     */
    public T createInstance(Object... constructorArgs)
    {
        // An empty argument list always means "use the defaults" here. To call a constructor with
        // no arguments when defaults are set, use createInstanceWithConstructorArguments()
        // directly.
        if (constructorArgs.length > 0)
        {
            return createInstanceWithConstructorArguments(constructorArgs);
        } else
        {
            return createInstanceWithDefaultConstructorArguments();
        }
    }

    /**
     * Instantiates a plugin from the factory with the default constructor arguments that were
     * specified in
     * {@link PluginContainer#createPluginFactory(String, String, Class, Object[])}.
     */
    public T createInstanceWithDefaultConstructorArguments()
    {
        // isClassName decides whether pluginName is looked up as a class name or as a plugin name.
        // Every lookup in this hierarchy makes the same choice.
        return isClassName ? container.tryCreatePluginByClassname(pluginName, pluginType, defaultConstructorArgs)
                : container.tryCreatePlugin(pluginName, pluginType, defaultConstructorArgs);
    }

    /**
     * Instantiates a plugin from the factory. The specified constructor arguments overrule the
     * default constructor arguments that were specified in
     * {@link PluginContainer#createPluginFactory(String, String, Class, Object[])}.
     * <p>
     * Note that the type of the constructor arguments are matched at runtime and hence decided
     * whether the call of this method will be successful or not.
     * </p>
     * 
     * @param constructorArgs Arbitrary number of constructor arguments. Can be empty.
     */
    public T createInstanceWithConstructorArguments(Object... constructorArgs)
    {
        // Unlike createInstance, the given arguments are passed on even when they are empty, so no
        // default arguments are mixed in.
        return isClassName ? container.tryCreatePluginByClassname(pluginName, pluginType, constructorArgs)
                : container.tryCreatePlugin(pluginName, pluginType, constructorArgs);
    }

}
