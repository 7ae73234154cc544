/*
 * Creates instances of a class by reflection and checks that they implement a requested interface.
 * create handles an empty argument list with the no-argument constructor; otherwise getClasses
 * takes the runtime class of each argument and tryGetConstructor finds a public constructor whose
 * parameters accept them. cast then checks the instance against the interface. Reflective failures
 * surface as IllegalArgumentException and a missing interface as ClassCastException, which
 * PluginTester.tryCreatePlugin catches and logs.
 */
package ch.ethz.cisd.hotdeploy;

import ch.systemsx.cisd.base.exceptions.CheckedExceptionTunnel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

final class ReflectionUtils
{
    
    private ReflectionUtils()
    {
    }

    static <T, C> T create(Class<T> workerInterface, Class<C> clazz, Object... arguments)
    {
        assert workerInterface != null : "Missing worker interface";
        assert clazz != null : "Missing class name";

        try
        {
            // A null or empty varargs array skips the constructor search entirely and uses the
            // public no-argument constructor.
            if (arguments == null || arguments.length == 0)
            {
                return cast(clazz.newInstance(), workerInterface);
            }

            Class<?>[] classes = getClasses(arguments);

            Constructor<T> constructor = tryGetConstructor(clazz, classes);
            if (constructor == null)
            {
                throw new IllegalArgumentException(String.format(
                        "Cannot instantiate class '%s' with given arguments '%s' (constructor not found).",
                        clazz.getName(), Arrays.asList(arguments)));
            }
            // The same array is passed on, so the constructor receives the arguments in the order
            // their classes were matched.
            return cast(constructor.newInstance(arguments), workerInterface);
        } catch (InstantiationException ex)
        {
            throw new IllegalArgumentException(String.format(
                    "Cannot instantiate class '%s' with given arguments '%s' (class is non-instantiable).",
                    clazz.getName(), Arrays.asList(arguments)));
        } catch (IllegalAccessException ex)
        {
            throw new IllegalArgumentException(String.format(
                    "Cannot instantiate class '%s' with given arguments '%s' (access violation).",
                    clazz.getName(), Arrays.asList(arguments)));
        } catch (InvocationTargetException ex)
        {
            // The constructor's own exception is thrown rather than the reflective wrapper, so
            // callers see what the plugin code threw.
            throw CheckedExceptionTunnel.wrapIfNecessary(ex.getCause());
        }
    }

    private static <T> T cast(Object instance, Class<T> workerInterface)
    {
        if (workerInterface.isInstance(instance) == false)
        {
            throw new ClassCastException(String.format(
                    "Class '%s' does not implement interface '%s'.", instance.getClass().getName(),
                    workerInterface.getName()));
        }
        return workerInterface.cast(instance);
    }

    /**
     * Each argument must be non-null, because its runtime class is taken; the result has the same
     * length and order as the input.
     */
    static Class<?>[] getClasses(Object... initargs)
    {
        Class<?>[] classes = new Class<?>[initargs.length];
        int i = 0;
        for (Object initarg : initargs)
        {
            classes[i++] = initarg.getClass();
        }
        return classes;
    }

    /**
     * Only public constructors are considered, and null is returned when none fits. For arguments
     * ("a", 3), classes is [String, Integer], and a constructor (Object, Number) matches because
     * each parameter type is assignable from the argument's class.
     */
    static <T> Constructor<T> tryGetConstructor(Class<?> clazz, Class<?>[] classes)
    {
        @SuppressWarnings("unchecked")
        Constructor<Object>[] constructors = (Constructor<Object>[]) clazz.getConstructors();
        Constructor<Object> returned = null;
        for (Constructor<Object> constructor : constructors)
        {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            int len = parameterTypes.length;
            if (len == classes.length)
            {
                boolean match = true;
                for (int i = 0; i < len; ++i)
                {
                    Class<?> parameterType = parameterTypes[i];
                    Class<?> c = classes[i];
                    match &= parameterType.equals(c) || parameterType.isAssignableFrom(c);
                }
                if (match)
                {
                    // The loop keeps going after a match, so if several constructors fit, the last
                    // one in getConstructors order wins.
                    returned = constructor;
                }
            }
        }
        return toGenericType(returned);
    }

    @SuppressWarnings("unchecked")
    private static <T> Constructor<T> toGenericType(Constructor<Object> returned)
    {
        return (Constructor<T>) returned;
    }

}
