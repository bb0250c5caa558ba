/*
 * After-advice on String-keyed Map.put calls finds out whether the map written to is held in a
 * static field of the calling class. If it is, the key's propagation info is pushed to the
 * application-wide cache and the value's strings are scanned into external storage. If it is not,
 * the map's identity hash is remembered in the thread's TraceContext so later puts on it return
 * early. The advice clears the thread's shouldTrace flag while it works and sets it back to true
 * in finally, where it also records the elapsed time.
 */
package com.renmetec.iast.agent.aspects.original.cache;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.ExternalStorageStringAction;
import com.renmetec.iast.agent.utils.ObjectScanner;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/*
This Aspect inspects java calls to set a value on a Map.
*/
@Aspect
public class InternalCacheAspect
{



    @After(value = "(call(Object java.util.Map+.put(Object, Object)) && shouldTraceCondition(keyParameter, value) && !within(org.springframework..*) && !within(org.apache..*) && !within(org.jruby..*) && !within(com.mongodb..*) && !within(org.hibernate..*) && !within(org.bson..*) && !within(ch.qos..*) && !within(org.thymeleaf..*) && !within(com.fasterxml..*) && !within(ognl..*))", argNames = "keyParameter,value")
    public void afterStaticCachePut(Object keyParameter, Object value, JoinPoint thisJoinPoint) {
        // The start time is taken before the config check, so the finally block also records the
        // time of an early return.
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (keyParameter != null && value != null && keyParameter.getClass()==String.class) {

                Object target = thisJoinPoint.getTarget();
                TraceContext currTraceContext = TraceContextFactory.container.get();
                // The identity hash of a map already found not to be static skips the field scan.
                // For example, a second put on the same local HashMap returns here.
                if (currTraceContext.nonStaticMaps.contains(System.identityHashCode(target))) {
                    return;
                }
                currTraceContext.shouldTrace = false;
                String key = (String) keyParameter;

                Object currentClassInstance = thisJoinPoint.getThis();
                // getThis() is null when the put is made from a static method, so such puts are
                // not examined.
                if (currentClassInstance == null) {
                    return;
                }
                Class<?> currentClass = currentClassInstance.getClass();

                // Only fields declared by the caller's own class are checked; inherited static
                // fields are not.
                Field[] fields = currentClass.getDeclaredFields();

                boolean isStaticMap = false;
                Object object;

                for (Field field : fields) {
                    // Fields whose names start with "cx" are never compared with the target.
                    if (field.getName().startsWith("cx")){
                         continue;
                    }

                    if (Modifier.isStatic(field.getModifiers())) {
                        boolean wasAccessible = field.isAccessible();
                        field.setAccessible(true);
                        // For a static field the instance argument is ignored, and the field's
                        // current value is read.
                        object = field.get(currentClassInstance);

                        // Accessibility is turned off again only if it was off before, so fields
                        // that were already accessible stay that way.
                        if (!wasAccessible){
                            field.setAccessible(false);
                        }
                        // Reference equality is used. For class Foo { static Map c; } calling
                        // c.put("k", v), the field c holds the same object as the target, so the
                        // map counts as static.
                        if(object==target){
                            isStaticMap = true;
                            break;
                        }
                    }
                }

                if (isStaticMap) {
                    // The key's propagation info from the thread's string tracker is handed to the
                    // factory. The factory updates the application's cached objects only if the
                    // key is tainted, and the value's strings are then scanned with the
                    // application id.
                    PropagationInfo propagationInfo = currTraceContext.getThreadStringTracker().getPropagationInfo(key);
                    TraceContextFactory.getFactory().updateCachedPropagatedObjectsIfTainted(currTraceContext.getApplicationId(), key, propagationInfo);
                    ObjectScanner objectScanner = new ObjectScanner(new ExternalStorageStringAction(currTraceContext.getApplicationId()));
                    objectScanner.processStringsRecursively(value);
                }
                else{
                    // This lets the check at the top skip this map on later puts.
                    currTraceContext.nonStaticMaps.add(System.identityHashCode(target));
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // This runs on every exit, including the early returns, and sets tracing back to true
            // rather than to its earlier value.
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("ADD_TO_STATIC_CACHE", System.nanoTime() - startTime);
        }
    }


    /**
     * This binds put's first two arguments to the advice. Because the if() reads the thread flag,
     * puts reached while the advice has the flag off are not advised.
     */
    @Pointcut(value = "args(keyParameter, value, ..) && if()", argNames = "keyParameter,value")
    public static final boolean shouldTraceCondition(Object keyParameter, Object value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

}
