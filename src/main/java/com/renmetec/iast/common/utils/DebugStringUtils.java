/*
 * Builds readable debug text for arbitrary objects. objectToString dispatches on the value's kind
 * and recurses through mapToString, collectionToString, arrayToString and, when inspectBean is
 * set, beanToString. Each of these calls back into objectToString for every value, element or
 * property. A thread-local identity set shared by these calls marks the objects being rendered, so
 * a self-reference prints a marker instead of recursing. A character budget (maxSize) is handed
 * down and shrunk for wrapper text, and each objectToString result is cut to fit it. In newLine
 * mode each entry goes through formatString, which word-wraps it, indents it and can prefix a line
 * number.
 */
package com.renmetec.iast.common.utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DebugStringUtils {

    /**
     * Keys are the eight wrapper classes, and isSimpleProperty only tests whether a key is
     * present. This is what makes Boolean and Character simple, since they are not Numbers;
     * identity lookup works because each Class object is unique.
     */
    private static final Map<Class<?>, Class<?>> primitiveWrapperTypeMap = new IdentityHashMap<>();

    public static final int MAX_LINE_SIZE = 150;
    public static final int MIN_LINE_SIZE = 30;
    public static final int LINE_NUMBER_LEN = 7; //  "(999). "
    public static final int DEFAULT_INDENTATION = 5;
    /**
     * Default character budget used by the short overloads; results at or over it are cut.
     */
    public static final int MAX_STR_SIZE = 3_000_000;

    /** The objects whose rendering is under way on this thread, compared by identity. */
    private static final ThreadLocal<Set<Object>> inProgress = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    static {
        primitiveWrapperTypeMap.put(Boolean.class, boolean.class);
        primitiveWrapperTypeMap.put(Byte.class, byte.class);
        primitiveWrapperTypeMap.put(Character.class, char.class);
        primitiveWrapperTypeMap.put(Double.class, double.class);
        primitiveWrapperTypeMap.put(Float.class, float.class);
        primitiveWrapperTypeMap.put(Integer.class, int.class);
        primitiveWrapperTypeMap.put(Long.class, long.class);
        primitiveWrapperTypeMap.put(Short.class, short.class);
    }

    /**
     * Renders on one line, with no bean inspection, line numbers starting at 1, and the default
     * budget and width.
     */
    public static String objectToString(Object object) {
        return objectToString(object, 0, false, false, 0, false, false, 1, MAX_STR_SIZE, MAX_LINE_SIZE);
    }

    public static String objectToString(Object object, int indentation, boolean newLine, boolean lineNumber, int level) {
        return objectToString(object, indentation, newLine, lineNumber, level, false, false, 1, MAX_STR_SIZE, MAX_LINE_SIZE);
    }

    public static String objectToString(Object object, int indentation, boolean newLine, boolean lineNumber, int level,
                                        boolean inspectBean, boolean inspectedBeanNewLine) {
        return objectToString(object, indentation, newLine, lineNumber, level, inspectBean, inspectedBeanNewLine, 1, MAX_STR_SIZE, MAX_LINE_SIZE);
    }

    /**
     * The final cut below keeps every result at most maxSize characters long, as long as maxSize
     * is 4 or more.
     */
    public static String objectToString(Object object, int indentation, boolean newLine, boolean lineNumber, int level,
                                        boolean inspectBean, boolean inspectedBeanNewLine,
                                        int lineNumStart, int maxSize, int maxLineSize) {
        if (object == null) {
            return "null";
        }

        StringBuffer valueStr = new StringBuffer("");
        String objectClass = object.getClass().getName();
        // Keeps the text after the last dot, so java.util.ArrayList becomes ArrayList. A name with
        // no dot stays whole, because lastIndexOf gives -1 and the substring starts at 0.
        objectClass = objectClass.substring(objectClass.lastIndexOf(".") + 1);

        // An object that is being rendered further up, such as a bean's back-reference to its
        // parent or a collection that holds itself, prints as "(this ArrayList)" instead of
        // being rendered again without end.
        Set<Object> rendering = inProgress.get();
        if (!rendering.add(object)) {
            return "(this " + objectClass + ")";
        }
        try {
            if (isSimpleProperty(object.getClass())) {
                valueStr.append(object);
            } else if (object instanceof Map) {
                // Two characters of the budget go to the surrounding parentheses.
                valueStr.append(objectClass).append("(").append(mapToString((Map) object, indentation, newLine, lineNumber, level, inspectBean, inspectedBeanNewLine, lineNumStart, maxSize - 2, maxLineSize)).append(")");

            } else if (object instanceof Collection) {
                valueStr.append(objectClass).append("(").append(collectionToString((Collection) object, indentation, newLine, lineNumber, level, inspectBean, inspectedBeanNewLine, lineNumStart, maxSize - 2, maxLineSize)).append(")");
            } else if (object.getClass().isArray()) {
                // The array label comes from the component type. Class.toString gives for example
                // "class java.lang.String", which is trimmed to String, or "int" for a primitive.
                // So an int[] prints as int[1, 2] and a String[] holding "a" prints as String[a].
                objectClass = object.getClass().getComponentType().toString();
                objectClass = objectClass.substring(objectClass.lastIndexOf(".") + 1);
                valueStr.append(objectClass).append(arrayToString(object, indentation, newLine, lineNumber, level, inspectBean, inspectedBeanNewLine, lineNumStart, maxSize - objectClass.length(), maxLineSize));

            } else if (inspectBean) {
                // With inspection the class name is not printed, but its length is still taken
                // from the budget.
                valueStr.append(beanToString(object, indentation, newLine, lineNumber, level, inspectBean, inspectedBeanNewLine, lineNumStart, maxSize - objectClass.length(), maxLineSize));

            } else {
                valueStr.append(object.toString());
            }
        } finally {
            // Removing the entry here, even on exceptions, means only objects on the current path
            // count as in progress. A list holding the same object twice therefore renders it
            // fully both times, and the set is empty again after the outermost call.
            rendering.remove(object);
        }

        if (valueStr.length() >= maxSize) {
            // Example: with maxSize 10 and a 12-character text, the first 6 characters are kept
            // plus the 4-character marker, giving exactly 10.
            valueStr = new StringBuffer(valueStr.substring(0, maxSize - 4)).append(" ...");
        }


        return valueStr.toString();
    }

    public static String mapToString(Map map) {
        return mapToString(map, 0, false, false, 0, false, false, 1, MAX_STR_SIZE, MAX_LINE_SIZE);
    }

    public static String mapToString(Map map, int indentation, boolean newLine, boolean lineNumber, int level,
                                     boolean inspectBean, boolean inspectedBeanNewLine) {
        return mapToString(map, indentation, newLine, lineNumber, level, inspectBean, inspectedBeanNewLine, 1, MAX_STR_SIZE, MAX_LINE_SIZE);
    }

    public static String mapToString(Map map, int indentation, boolean newLine, boolean lineNumber, int level,
                                     boolean inspectBean, boolean inspectedBeanNewLine,
                                     int lineNumStart, int maxSize, int maxLineSize) {

        if (map == null) {
            return "null";
        }
        if (map.size() == 0) {
            return "(empty)";
        }

        // Labels shown by formatString for this map's entries start at lineNumStart. Nested
        // renderings are passed lineNumStart too, so their numbering restarts rather than
        // continuing.
        int index = lineNumStart;
        StringBuilder result = new StringBuilder("");
        Iterator iterator = map.entrySet().iterator();

        // The budget is checked before each entry, so the last entry taken can overshoot maxSize.
        // In that case the enclosing objectToString cut trims the whole text and adds its " ..."
        // marker.
        while (iterator.hasNext() && maxSize - result.length() > 0) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // Keys become text by plain string concatenation, not objectToString, so they are
            // never expanded or cycle-checked. Only the prefix length is subtracted from the
            // value's budget.
            String prefix = entry.getKey() + " = ";
            // Values render one level deeper, which narrows their wrap width.
            String valueStr = prefix + objectToString(entry.getValue(), indentation, newLine, lineNumber, level + 1, inspectBean, inspectedBeanNewLine, lineNumStart, maxSize - prefix.length(), maxLineSize);

            if (!newLine) {
                result.append(result.length() == 0 ? "" : ", ").append(valueStr);
            } else {
                result.append(formatString(valueStr, indentation, newLine, lineNumber, index++, level, maxLineSize));
            }
        }

        return result.toString();
    }

    public static String collectionToString(Collection collection) {
        return collectionToString(collection, 0, false, false, 0, false, false, 1, MAX_STR_SIZE, MAX_LINE_SIZE);
    }

    public static String collectionToString(Collection collection, int indentation, boolean newLine, boolean lineNumber, int level,
                                            boolean inspectBean, boolean inspectedBeanNewLine) {
        return collectionToString(collection, indentation, newLine, lineNumber, level, inspectBean, inspectedBeanNewLine, 1, MAX_STR_SIZE, MAX_LINE_SIZE);
    }

    public static String collectionToString(Collection collection, int indentation, boolean newLine, boolean lineNumber, int level,
                                            boolean inspectBean, boolean inspectedBeanNewLine,
                                            int lineNumStart, int maxSize, int maxLineSize) {

        if (collection == null) {
            return "null";
        }
        // An empty collection gives "(empty)", so an empty ArrayList prints as ArrayList((empty))
        // through objectToString.
        if (collection.size() == 0) {
            return "(empty)";
        }

        int index = lineNumStart;
        StringBuilder result = new StringBuilder("");
        String valueStr;
        Iterator iter = collection.iterator();
        while (iter.hasNext() && maxSize - result.length() > 0) {
            // Unlike mapToString, each element gets the whole maxSize rather than what is left. A
            // single element can therefore be as long as the entire allowance before the outer cut
            // applies.
            valueStr = objectToString(iter.next(), indentation, newLine, lineNumber, level + 1, inspectBean, inspectedBeanNewLine, lineNumStart, maxSize, maxLineSize);

            if (!newLine) {
                result.append(result.length() == 0 ? "" : ", ").append(valueStr);
            } else {
                result.append(formatString(valueStr, indentation, newLine, lineNumber, index++, level, maxLineSize));
            }
        }

        return result.toString();
    }

    public static String arrayToString(Object arr) {
        return arrayToString(arr, 0, false, false, 0, false, false, 1, MAX_STR_SIZE, MAX_LINE_SIZE);
    }

    public static String arrayToString(Object arr, int indentation, boolean newLine, boolean lineNumber, int level,
                                       boolean inspectBean, boolean inspectedBeanNewLine) {
        return arrayToString(arr, indentation, newLine, lineNumber, level, inspectBean, inspectedBeanNewLine, 1, MAX_STR_SIZE, MAX_LINE_SIZE);
    }

    public static String arrayToString(Object arr, int indentation, boolean newLine, boolean lineNumber, int level,
                                       boolean inspectBean, boolean inspectedBeanNewLine,
                                       int lineNumStart, int maxSize, int maxLineSize) {

        if (arr == null) {
            return "null";
        }

        if (arr.getClass().isArray()) {
            Class componentType = arr.getClass().getComponentType();
            // Primitive arrays go straight to Arrays.toString, which ignores the indentation,
            // newline, line-number and budget arguments. Only a calling objectToString applies the
            // budget afterwards.
            if (componentType.isPrimitive()) {
                if (componentType.equals(byte.class)) {
                    return Arrays.toString((byte[]) ((byte[]) arr));
                }
                if (componentType.equals(short.class)) {
                    return Arrays.toString((short[]) ((short[]) arr));
                }
                if (componentType.equals(int.class)) {
                    return Arrays.toString((int[]) ((int[]) arr));
                }
                if (componentType.equals(long.class)) {
                    return Arrays.toString((long[]) ((long[]) arr));
                }
                if (componentType.equals(char.class)) {
                    return Arrays.toString((char[]) ((char[]) arr));
                }
                if (componentType.equals(float.class)) {
                    return Arrays.toString((float[]) ((float[]) arr));
                }
                if (componentType.equals(double.class)) {
                    return Arrays.toString((double[]) ((double[]) arr));
                }
                if (componentType.equals(boolean.class)) {
                    return Arrays.toString((boolean[]) ((boolean[]) arr));
                }
                return arr.toString();
            } else {
                // Object arrays are viewed as a list and rendered like a collection inside square
                // brackets, so an empty String[] gives [(empty)].
                return "[" + collectionToString(Arrays.asList((Object[]) (Object[]) arr), indentation, newLine, lineNumber, level, inspectBean, inspectedBeanNewLine, lineNumStart, maxSize - 2, maxLineSize) + "]";
            }
        }

        // A non-array argument is rendered with its own toString.
        return arr.toString();
    }

    public static String beanToString(Object bean, int indentation, boolean newLine, boolean lineNumber, int level,
                                      boolean inspectBean, boolean inspectedBeanNewLine,
                                      int lineNumStart, int maxSize, int maxLineSize) {

        // Introspector.getBeanInfo reports every getter-based property, including the one coming
        // from getClass, so the output contains a class entry.
        PropertyDescriptor[] propertyDescriptors = DebugStringUtils.getProperties(bean.getClass());
        // getProperties yields null when introspection fails, and the bean then falls back to its
        // toString.
        if (propertyDescriptors == null) {
            return bean.toString();
        }

        int index = lineNumStart;
        StringBuilder result = new StringBuilder("");

        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            // Property values use inspectedBeanNewLine as their own newLine flag and stay at the
            // bean's level, while the outer newLine decides how the name = value pairs are joined.
            // A getter that throws, or a property with no getter, shows as null via getValue.
            String valueStr = DebugStringUtils.objectToString(DebugStringUtils.getValue(bean, propertyDescriptor), indentation, inspectedBeanNewLine, lineNumber, level, inspectBean, inspectedBeanNewLine, lineNumStart, maxSize, maxLineSize);
            valueStr = propertyDescriptor.getName() + " = " + valueStr;

            if (!newLine) {
                result.append(result.length() == 0 ? "" : ", ").append(valueStr);
            } else {
                result.append(formatString(valueStr, indentation, newLine, lineNumber, index++, level, maxLineSize));
            }
        }

        return result.toString();
    }


    /**
     * Returns null instead of throwing when introspection fails; beanToString relies on that.
     */
    public static PropertyDescriptor[] getProperties(Class cls) {
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(cls);
            return beanInfo.getPropertyDescriptors();

        } catch (IntrospectionException e) {
            return null;
        }
    }

    /**
     * Any exception from the getter, including access failures and InvocationTargetException, is
     * swallowed and read as null. A property with no read method also gives null.
     */
    public static Object getValue(Object bean, PropertyDescriptor propertyDescriptor) {
        Method readMethod = propertyDescriptor.getReadMethod();
        if (readMethod != null) {
            try {
                return readMethod.invoke(bean);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }


    /**
     * Simple values are printed with their own toString and never descended into. They are
     * primitives, wrappers, enums, any CharSequence, Number or Date subtype, and exactly URI, URL,
     * Locale and Class.
     */
    public static boolean isSimpleProperty(Class<?> clazz) {
        return clazz.isPrimitive() || primitiveWrapperTypeMap.containsKey(clazz) || clazz.isEnum()
                || CharSequence.class.isAssignableFrom(clazz) || Number.class.isAssignableFrom(clazz) || Date.class.isAssignableFrom(clazz)
                || URI.class == clazz || URL.class == clazz || Locale.class == clazz || Class.class == clazz;
    }




    // -------------- word wrapping --------------

    private static String formatString(String str, int indentation, boolean newLine, boolean lineNumber, int index, int level, int maxLineSize) {
        StringBuilder result = new StringBuilder("");
        // Each source line is wrapped separately. Empty lines produce no pieces and so disappear.
        String[] lines = (str).split("\n");

        for (String line : lines) {
            List<String> wrappedLines = wordWrap(line, getWordWrapLineSize(indentation, lineNumber, level, maxLineSize));
            for (String wrappedLine : wrappedLines) {
                String lineNum = "(" + (index) + "). ";
                // result is empty only before the first piece, so only that piece gets the
                // (index). label. Every later piece gets spaces of the same width to stay aligned,
                // for example five spaces after "(3). ".
                String lineNumberStr = !lineNumber ? "" : (result.length() == 0) ? lineNum : getSpaces(lineNum.length());

                // Indentation is applied once per piece regardless of level; level only narrows
                // the width.
                result
                        .append(newLine ? "\n" : "")
                        .append(getSpaces(indentation))
                        .append(lineNumberStr)
                        .append(wrappedLine);
            }
        }

        return result.toString();
    }

    private static int getWordWrapLineSize(int indentation, boolean lineNumber, int level, int maxLineSize) {
        int lineNumberLen = lineNumber ? LINE_NUMBER_LEN : 0;
        // Width shrinks by indentation plus label width for each of level+1 levels, with a floor
        // of MIN_LINE_SIZE. Example: indentation 5, line numbers on, level 1 and width 150 give
        // 150 - 12*2 = 126. At level 20 the result would be negative, so 30 is used.
        int lineSize = maxLineSize - (indentation + lineNumberLen) * (level + 1);
        return lineSize < MIN_LINE_SIZE ? MIN_LINE_SIZE : lineSize;
    }

    public static List<String> wordWrap(String str, int size) {
        List<String> result = new LinkedList<>();
        // A piece is either one unbroken word longer than size, kept whole rather than split, or
        // up to size characters ending at whitespace or the end of the text. Trailing whitespace
        // stays in the piece. Example: wordWrap("aaa bbb ccc", 7) gives "aaa bbb " and "ccc". An
        // empty string yields an empty list.
        Pattern pattern = Pattern.compile("(\\S\\S{" + size + ",}|.{1," + size + "})(\\s+|$)");
        Matcher matcher = pattern.matcher(str);

        while (matcher.find()) {
            result.add(matcher.group());
        }

        return result;
    }

    // ------- string utils -----------

    private static String getSpaces(int length) {
        StringBuilder result = new StringBuilder("");
        for (int index = 0; index < length; index++) {
            result.append(" ");
        }
        return result.toString();
    }

    public static String indent(String str, int indentation) {
        return getSpaces(indentation) + str;
    }

    /**
     * Adds size copies of ch to the end; a zero or negative size returns str unchanged.
     */
    public static String append(String str, char ch, int size) {
        StringBuilder builder = new StringBuilder(str);
        for (int index = 0; index < size; index++) {
            builder.append(ch);
        }
        return builder.toString();
    }


}
