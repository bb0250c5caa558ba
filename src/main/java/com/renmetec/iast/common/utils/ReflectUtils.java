/*
 * Reflection helpers that load classes, read fields, find and call methods, and walk superclass
 * chains for fields, methods, interfaces, generic arguments and annotations. The find lookups
 * return null when nothing matches. The get and invoke helpers and loadClass wrap a failure in a
 * RuntimeException that carries the cause. Several lookups set the found member accessible so
 * non-public members can be read or called.
 */
package com.renmetec.iast.common.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ReflectUtils {

    // -------------------- classes --------------------

    public static <T> Class<T> loadClass(String className) {
        try {
            // Uses the current thread's context class loader, so the name resolves through
            // whichever loader that thread has; the cast to Class<T> is unchecked.
            return (Class<T>) Thread.currentThread().getContextClassLoader().loadClass(className);
        } catch (Exception e) {
            throw new RuntimeException("Failed to load class " + className, e);
        }
    }


    // -------------------- fields --------------------

    public static <T> Field getField(Class<T> cls, String fieldName) {
        try {
            // Class.getField finds only public fields, declared or inherited; non-public ones are
            // reached through findFieldInHierarchy.
            Field f = cls.getField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new RuntimeException("failed to get field " + fieldName + " in class " + cls, e);
        }
    }

    /**
     * object may be null when the field is static.
     */
    public static <T, K, R> R getFieldValue(Class<T> cls, String fieldName, K object) {
        try {
            return (R) getField(cls, fieldName).get(object);
        } catch (Exception e) {
            throw new RuntimeException("failed to get value of field " + fieldName + " in class " + cls, e);
        }
    }

    public static <T> T getPrivateFieldValue(Object object, String fieldName) {
        try {
            // A name found nowhere makes this null, and the resulting NullPointerException is
            // wrapped in the RuntimeException below.
            Field f = findFieldInHierarchy(object.getClass(), fieldName);

            f.setAccessible(true);

            return (T) f.get(object);
        } catch (Exception e) {
            throw new RuntimeException("failed to get value of private field " + fieldName + " in class " + object.getClass(), e);
        }
    }

    /**
     * Returns null both when no field has that name and when the field holds null; access failures
     * still throw.
     */
    public static <T> T getPrivateFieldValueOrNull(Object object, String fieldName) {
        T ret = null;

        try {
            Field f = findFieldInHierarchy(object.getClass(), fieldName);

            if (f == null) {
                return null;
            }

            f.setAccessible(true);

            ret = (T) f.get(object);

        } catch (Exception e) {
            throw new RuntimeException("failed to get value of private field " + fieldName + " in class " + object.getClass(), e);
        }

        return ret;
    }

    /**
     * Searches only this class's own declarations, of any access level, ignoring superclasses.
     */
    public static <T> Field findDeclaredField(Class<T> cls, String fieldName) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(fieldName)) {
                return f;
            }
        }

        return null;
    }

    /**
     * The subclass is searched first, so a field that hides one of the same name in a superclass
     * wins. Interfaces are not searched, and the walk ends at a class with no superclass.
     */
    public static <T> Field findFieldInHierarchy(Class<?> cls, String fieldName) {
        Field f = findDeclaredField(cls, fieldName);

        if (f == null && cls.getSuperclass() != null) {
            f = findFieldInHierarchy(cls.getSuperclass(), fieldName);
        }

        return f;
    }


    // -------------------- methods --------------------

    public static <T> Method getMethod(Class<T> cls, String methodName, Class<?>... parameterTypes) {
        try {
            // Matches only public methods, inherited ones included, with exactly the given
            // parameter types.
            Method m = cls.getMethod(methodName, parameterTypes);
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            throw new RuntimeException("failed to get method " + methodName + " in class " + cls, e);
        }
    }

    /**
     * object may be null for a static method. An exception thrown by the method itself arrives as
     * the cause of an InvocationTargetException inside the wrapper.
     */
    public static <T, K, R> R invokeMethod(Class<T> cls, String methodName, Class[] parameterTypes, K object, Object... parameterValues) {
        try {
            return (R) ReflectUtils.getMethod(cls, methodName, parameterTypes).invoke(object, parameterValues);
        } catch (Exception e) {
            throw new RuntimeException("failed to invoke method " + methodName + " of class " + cls, e);
        }
    }

    public static <T, K, R> R invokeMethod(String className, String methodName, Class[] parameterTypes, K object, Object... parameterValues) {
        Class<T> cls = ReflectUtils.loadClass(className);

        return (R) ReflectUtils.invokeMethod(cls, methodName, parameterTypes, object, parameterValues);
    }


    /**
     * The method is looked up from the object's runtime class upward, at any access level, with
     * parameter types matched exactly.
     */
    public static <T, K, R> R invokePrivateMethod(String methodName, Class[] parameterTypes, K object, Object... parameterValues) {
        Method method = findMethodInHierarchy(object.getClass(), methodName, parameterTypes);

        return (R) invoke(method, object, parameterValues);
    }

    public static <T> Method findMethod(Class<T> cls, String methodName, Class<?>... parameterTypes) {
        for (Method m : cls.getMethods()) {
            // Parameter types must match element for element, so int.class and Integer.class
            // differ and no widening applies.
            if (m.getName().equals(methodName) && Arrays.equals(m.getParameterTypes(), parameterTypes)) {
                return m;
            }
        }

        return null;
    }

    public static <T> Method findDeclaredMethod(Class<T> cls, String methodName, Class<?>... parameterTypes) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(methodName) && Arrays.equals(m.getParameterTypes(), parameterTypes)) {
                // Unlike findMethod, this makes the match accessible before returning it.
                m.setAccessible(true);
                return m;
            }
        }

        return null;
    }

    public static <T> Method findMethodInHierarchy(Class<T> cls, String methodName, Class<?>... parameterTypes) {
        Method method = findDeclaredMethod(cls, methodName, parameterTypes);

        if (method == null && cls.getSuperclass() != null) {
            method = findMethodInHierarchy(cls.getSuperclass(), methodName, parameterTypes);
        }

        return method;
    }

    public static Object invoke(Method method, Object object, Object... args) {
        try {
            return method.invoke(object, args);
        } catch (Exception e) {
            throw new RuntimeException("Failed to invoke method " + method.getName(), e);
        }
    }


    // -------------------- interfaces --------------------

    public static HashSet<String> getAllInterfaces(Class<?> cls) {
        // A null class gives null. Otherwise the result holds the fully qualified names of every
        // interface of the class, its superclasses, and the interfaces those extend.
        if (cls == null) {
            return null;
        }

        HashSet<String> interfaces = new HashSet<>();
        getAllInterfaces(cls, interfaces);

        return interfaces;
    }

    private static void getAllInterfaces(Class<?> cls, Set<String> interfacesFound) {
        while (cls != null) {
            Class<?>[] interfaces = cls.getInterfaces();

            for (Class<?> i : interfaces) {
                // add returns false for a name already seen, so an interface reached by two paths
                // is expanded only once.
                if (interfacesFound.add(i.getName())) {
                    getAllInterfaces(i, interfacesFound);
                }
            }

            // For an interface getSuperclass is null, so a recursive call on an interface handles
            // only that interface's own parents.
            cls = cls.getSuperclass();
        }
    }

    /**
     * Compares exact names along the superclass chain only; implemented interfaces never match.
     * For example, ArrayList checked against java.util.AbstractList gives true, but against
     * java.util.List gives false.
     */
    public static <T> boolean instanceOf(Class<T> cls, String cls2) {
        if (cls == null) {
            return false;
        }

        if (cls.getName().equals(cls2)) {
            return true;
        }

        return instanceOf(cls.getSuperclass(), cls2);
    }


    /**
     * For a class T in a sub class B, returns the class of T
     * <p>
     * example: class A<T>
     * class B extends A<String>
     * <p>
     * ReflectUtils.getGenericType(B.class, 0)   ->  String.class
     */
    public static <T> Class<T> getGenericType(Class cls, int index) {
        if (cls == null) {
            return null;
        }

        // Climbs until a superclass is declared with type arguments, returning null if the chain
        // runs out. The argument at index must be a plain class: a parameterized argument such as
        // List<String> is not a Class, so the cast fails. An index past the argument count throws.
        if (!(cls.getGenericSuperclass() instanceof ParameterizedType)) {
            return getGenericType(cls.getSuperclass(), index);
        }

        ParameterizedType superclass = (ParameterizedType) cls.getGenericSuperclass();

        return (Class<T>) superclass.getActualTypeArguments()[index];
    }


    public static <T extends Annotation> Annotation getAnnotation(Class<?> cls, Class<T> type) {
        if (cls == null) {
            return null;
        }

        // Class.getAnnotation already sees @Inherited annotations. Walking superclasses here also
        // finds annotations not marked @Inherited, nearest class first; interfaces are not
        // searched.
        Annotation annotation = cls.getAnnotation(type);

        return (annotation != null) ? annotation : getAnnotation(cls.getSuperclass(), type);
    }

    public static <T> T invokeMethodInGivenObject(Object obj, String method) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Calls a public no-argument method of the runtime class. Unlike the other helpers,
        // reflection exceptions propagate unwrapped.
        Method m = obj.getClass().getMethod(method);
        m.setAccessible(true);
        return (T) m.invoke(obj);
    }
}
