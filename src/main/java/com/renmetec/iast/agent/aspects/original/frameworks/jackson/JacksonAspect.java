/*
 * Adjusts Jackson at two points. Before MapSerializer.serializeFields writes a map, String keys
 * starting with "ajc$" are removed from that map. After each System.arraycopy inside TextBuffer,
 * the taint record of the source array is attached to the destination array in the thread's
 * propagatedObjects map. Both advices clear shouldTrace while working, restore it to true in
 * finally, and log their elapsed time.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.jackson;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Aspect
public class JacksonAspect {
  @Before("(execution(public void com.fasterxml.jackson.databind.ser.std.MapSerializer.serializeFields(..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())")
  public void beforeSerializeFields(JoinPoint thisJoinPoint) {
    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, null);
      TraceContextFactory.container.get().shouldTrace = false;
      Object[] args = thisJoinPoint.getArgs();
      // Only a Map passed as the first argument is edited; any other argument leaves the call
      // untouched.
      if (args.length > 0 && args[0] instanceof Map) {
        // Drop the fields the weaver added before the map is serialized
        Map value = (Map) args[0];
        // Keys are gathered first and removed after the loop, because removing entries while
        // iterating the key set makes fail-fast maps such as HashMap throw
        // ConcurrentModificationException.
        List fieldsToRemove = new ArrayList();
        Set fieldsSet = value.keySet();
        for (Object field : fieldsSet) {
          // The scan stops at the first non-String key. Keys met after it are not checked, while
          // matches found before it are still removed.
          if (!(field instanceof String)) {
            break;
          }
          if (((String) field).startsWith("ajc$")) {
            fieldsToRemove.add((String) field);
          }
        }
        for (String fieldToRemove : (List<String>) fieldsToRemove) {
          value.remove(fieldToRemove);
        }
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("Frameworks_Jackson_serializeFields", System.nanoTime() - startTime);
    }
  }

  /**
   * Runs after every arraycopy made from inside TextBuffer, whatever the positions and length.
   */
  @After(value = "(args(src, srcPos, dest, destPos, length) && (call(* java.lang.System.arraycopy(..)) && (within(com.fasterxml.jackson.core.util.TextBuffer) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())))",
      argNames = "src,srcPos,dest,destPos,length")
  public void afterTextBufferArraycopy(Object src, int srcPos, Object dest, int destPos, int length,
      JoinPoint thisJoinPoint) {
    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, null);
      TraceContextFactory.container.get().shouldTrace = false;
      // Carry the taint of the source buffer over to the destination buffer
      Map propagatedObjects = TraceContextFactory.container.get().propagatedObjects;
      // Only an array already present in propagatedObjects passes taint on. The destination then
      // maps to the same PropagationInfo instance as the source, replacing any entry it had.
      if (propagatedObjects.containsKey(src)) {
        propagatedObjects.put(dest, (PropagationInfo) propagatedObjects.get(src));
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("Frameworks_Jackson_TextBuffer_arraycopy", System.nanoTime() - startTime);
    }
  }
}
