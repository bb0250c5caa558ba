/*
 * Static class checks with no state; the private constructor keeps the class from being
 * instantiated. getInterfaces climbs the superclass chain and, for each class, recurses into the
 * super-interfaces of every interface, collecting each interface once.
 */
package com.renmetec.iast.agent.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Class checks used when deciding which objects to scan for tainted values.
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True for the primitive types, their wrappers and String.
     */
    public static boolean isPrimitiveOrPrimitiveWrapperOrString(Class<?> clazz) {
        // isPrimitive is also true for void.class; wrappers are matched by exact class, so a
        // Number such as BigInteger gives false while int.class and Integer.class both give true.
        return clazz.isPrimitive() || clazz == String.class ||
                clazz == Boolean.class || clazz == Character.class ||
                clazz == Byte.class || clazz == Short.class ||
                clazz == Integer.class || clazz == Long.class ||
                clazz == Float.class || clazz == Double.class;
    }

    /**
     * Every interface the object's class implements, including those of its superclasses and the
     * interfaces they extend.
     */
    public static Set<Class<?>> getInterfaces(Object obj) {
        // LinkedHashSet keeps the order in which interfaces are found, the subclass's first, and
        // drops repeats.
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        // Ends after Object, whose superclass is null; obj must not be null, since getClass would
        // throw.
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            addInterfaces(clazz, interfaces);
        }
        return interfaces;
    }

    private static void addInterfaces(Class<?> clazz, Set<Class<?>> interfaces) {
        for (Class<?> iface : clazz.getInterfaces()) {
            // Recursing only on a first add skips work already done, e.g. List reached both from
            // ArrayList and again from AbstractList is walked once.
            if (interfaces.add(iface)) {
                addInterfaces(iface, interfaces);
            }
        }
    }
}
