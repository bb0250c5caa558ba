/*
 * Walks an object graph depth-first and hands each String it reaches to the StringAction it was
 * built with, stopping as soon as the action returns a non-null result. The public method seeds an
 * identity-based visited map and depth 0, then the private recursive method dispatches on type:
 * strings go to the action, while collections, map keys and values, arrays and the declared fields
 * of other objects are recursed into. Depth, elements per container, fields per class and
 * superclass levels are all capped. Exceptions are logged and turn into a null result.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ObjectScanner {
    /**
     * Callback for every String found; its first non-null return ends the whole scan and becomes
     * the result.
     */
    private StringAction action;
    /**
     * Each of the three recursive methods adds one to depth, so an object's field costs two
     * levels. For example, a String field of the top-level object is reached at depth 2: the entry
     * call goes 0 to 1, and processPojo goes 1 to 2.
     */
    private static final int MAX_DEPTH = 10;
    /**
     * Cap on elements visited per collection, map or array, and on fields read per class.
     */
    private static final int MAX_ITERATIONS = 100;


    public ObjectScanner(final StringAction action) {
        this.action = action;
    }

    public String processStringsRecursively(final Object input) {
        String ret = null;
        try {
            // IdentityHashMap tracks objects by reference, so cycles end while equal but distinct
            // objects are still each visited.
            ret = processStringsRecursively(input, new IdentityHashMap<Object, Object>(), 0);
        } catch (final Exception e) {
            LoggerWrapper.error(e);
        }

        return ret;
    }

    private String processStringsRecursively(final Object input, final Map<Object,
            Object> processedObjects, int depth) {

        String ret = null;

        try {
            if (depth > MAX_DEPTH)
                return ret;

            depth += 1;

            // Marking the object before descending into it keeps a self-referencing graph from
            // recursing back into it.
            if (input == null || processedObjects.containsKey(input))
                return ret;

            processedObjects.put(input, null);

            // Primitives and wrappers are leaves. Only a String is passed to the action, and a
            // null answer from the action falls through to return null.
            if (ObjectUtils.isPrimitiveOrPrimitiveWrapperOrString(input.getClass())) {
                if (input instanceof String) {
                    String actionResponse = action.doAction((String)input);
                    if (actionResponse != null) return actionResponse;
                }

                return ret;
            }

            if (input instanceof Collection) {
                int cnt = MAX_ITERATIONS;
                // Iterates a toArray snapshot rather than the live collection. The 101st element
                // returns null without visiting the rest.
                for (final Object obj1 : ((Collection<?>) input).toArray()) {
                    if (cnt <= 0)
                        return ret;
                    cnt -= 1;

                    String actionResponse = processStringsRecursively(obj1, processedObjects, depth);
                    if (actionResponse != null) return actionResponse;
                }

                return ret;
            }

            if (input instanceof Map) {
                Set keySet;
                try {
                    // Some maps throw UnsupportedOperationException from keySet; such a map is
                    // treated as having nothing to find.
                    keySet = ((Map) input).keySet();
                } catch (final UnsupportedOperationException e) {
                    return ret;
                }
                int cnt = MAX_ITERATIONS;
                Iterator iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    final Object tmp = iterator.next();
                    String actionResponse;
                    if (cnt <= 0)
                        return ret;
                    cnt -= 1;
                    // Each key is scanned before its value, and the value is fetched through get
                    // for that key.
                    actionResponse = processStringsRecursively(tmp, processedObjects, depth);
                    if (actionResponse != null) return actionResponse;

                    actionResponse = processStringsRecursively(((Map) input).get(tmp), processedObjects, depth);
                    if (actionResponse != null) return actionResponse;
                }

                return ret;
            }

            if (input.getClass().isArray()) {
                String actionResponse = processArray(input, processedObjects, depth);
                if (actionResponse != null) return actionResponse;

                return ret;
            }

            /* POJO */
            {
                String actionResponse = processPojo(input, processedObjects, depth);
                if (actionResponse != null) return actionResponse;

                return ret;
            }

        } catch (final Exception e) {
            // Exceptions with this class name are matched by name and swallowed without logging.
            // All other exceptions are logged, and the method returns null.
            if (!e.getClass().getName().equals("org.eclipse.persistence.exceptions.ValidationException"))
                LoggerWrapper.error(e);
        }

        return ret;
    }

    private String processArray(final Object input, final Map<Object, Object> processedObjects, int depth) {
        String ret = null;
        try {
            if (depth > MAX_DEPTH)
                return ret;

            depth += 1;

            // Arrays of primitives or wrappers return null without visiting any element. Only
            // String[] elements, including null ones, go straight to the action.
            if (ObjectUtils.isPrimitiveOrPrimitiveWrapperOrString(input.getClass().getComponentType())) {
                if (input instanceof String[]) {
                    int cnt = MAX_ITERATIONS;
                    for (final String str : (String[]) input) {
                        if (cnt <= 0)
                            return ret;
                        cnt -= 1;

                        processedObjects.put(str, null);

                        String actionResponse = action.doAction(str);
                        if (actionResponse != null) return actionResponse;
                    }
                }

                return ret;
            }
            int cnt = MAX_ITERATIONS;
            // Arrays with a non-primitive component type can be cast to Object[]. Each element is
            // recursed into, up to MAX_ITERATIONS of them.
            for (final Object obj : (Object[]) input) {
                if (cnt <= 0)
                    return ret;
                cnt -= 1;

                String actionResponse = processStringsRecursively(obj, processedObjects, depth);
                if (actionResponse != null) return actionResponse;
            }
        } catch (final Exception e) {
            LoggerWrapper.error(e);
        }
        return ret;
    }

    private String processPojo(final Object input, final Map<Object, Object> processedObjects, int depth) {
        String ret = null;
        try {
            if (depth > MAX_DEPTH)
                return ret;

            depth += 1;

            Class tmpClass = input.getClass();
            // Reads at most five classes: the runtime class and up to four superclasses.
            int cnt = 5;

            while (cnt > 0 && tmpClass != null) {
                cnt -= 1;
                final Field[] fields = tmpClass.getDeclaredFields();
                int innerCnt = MAX_ITERATIONS;
                for (final Field field : fields) {
                    // Hitting the field cap skips the remaining fields of this class but still
                    // moves on to the superclass.
                    if (innerCnt <= 0)
                        break;
                    innerCnt -= 1;
                    if (!field.isAccessible()) {
                        // Makes private fields readable. If access is refused, the
                        // InaccessibleObjectException ends the whole POJO scan, and the catch
                        // below skips logging it.
                        field.setAccessible(true);
                    }
                    // Only static final constants are skipped. Other static fields are read
                    // through field.get, which ignores the instance for static fields.
                    if (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }

                    final Object inputObj = field.get(input);
                    String actionResponse = processStringsRecursively(inputObj, processedObjects, depth);
                    if (actionResponse != null) return actionResponse;
                }

                tmpClass = tmpClass.getSuperclass();
            }
        } catch (final Exception e) {
            if (!"java.lang.reflect.InaccessibleObjectException".equals(e.getClass().getName()))
                LoggerWrapper.error(e);
        }

        return ret;
    }
}
