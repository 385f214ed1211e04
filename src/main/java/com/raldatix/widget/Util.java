/*
 * Looks up a named field value or method by walking from a class up through its superclasses,
 * lifting Java access checks so that private members can be read or invoked.
 */
package com.raldatix.widget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection that reaches the framework's private fling machinery.
 */
public class Util
{

    /**
     * Value of the field declared by obj's class or a superclass. A failed lookup throws.
     */
    public static Object getField(Object obj, String name)
    {
        // getDeclaredField sees only the fields of that exact class, so the loop climbs the chain
        // until getSuperclass returns null; the nearest declaration wins.
        for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass())
        {
            try
            {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(obj);
            }
            catch (NoSuchFieldException e)
            {
                // declared further up
            }
            catch (IllegalAccessException e)
            {
                // Wrapped as unchecked so that callers need no handling.
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + obj.getClass());
    }

    /**
     * Method declared by cls or a superclass, made accessible. A failed lookup throws.
     */
    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes)
    {
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
        {
            try
            {
                // The parameter types must match the declaration exactly; an overload with other
                // types is passed over.
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            }
            catch (NoSuchMethodException e)
            {
                // declared further up
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + cls);
    }
}
