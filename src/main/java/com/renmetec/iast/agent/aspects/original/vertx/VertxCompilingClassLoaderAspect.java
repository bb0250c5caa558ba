/*
 * Writes the classes that a Vert.x CompilingClassLoader holds compiled in memory out to .class
 * files under the temp directory. After each constructor call returns, the advice reaches the
 * loader's private fileManager by reflection and, through it, the compiledClasses map of class
 * name to bytes. Each top-level class is written to a folder mirroring its package. Failures are
 * logged rather than thrown into the caller.
 */
package com.renmetec.iast.agent.aspects.original.vertx;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import io.vertx.core.impl.verticle.CompilingClassLoader;
import io.vertx.core.impl.verticle.MemoryFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

@Aspect
public class VertxCompilingClassLoaderAspect {


    /**
     * Binds the newly built loader as returnObject, and fires only when the constructor returns
     * normally.
     */
    @AfterReturning(pointcut = "call(io.vertx.core.impl.verticle.CompilingClassLoader.new(..))",  returning = "returnObject", argNames = "returnObject")
    public void afterReturningCompilingClassLoaderNew(CompilingClassLoader returnObject, JoinPoint thisJoinPoint) {



        long start = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig()
                    .getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint,returnObject);
            final TraceContextFactory traceFactory = TraceContextFactory.getFactory();

            // The dump happens only when shouldTrace is false on the factory's context; otherwise
            // the advice stops here.
            if (traceFactory.getContext().shouldTrace) return;

            // Dump the in-memory compiled top-level classes to the temp directory
            MemoryFileManager fileManager = (MemoryFileManager) ReflectUtils.getPrivateFieldValue(returnObject, "fileManager");
            // Both field names are looked up reflectively, so if either is absent the resulting
            // exception is caught and logged below.
            Map<String, ByteArrayOutputStream> compiledClasses = (Map) ReflectUtils.getPrivateFieldValue(fileManager, "compiledClasses");

                for (String className : compiledClasses.keySet()) {

                    // Names containing $ are nested or anonymous classes; they are skipped so only
                    // top-level classes are written.
                    if(className.contains("$")) continue;

                    // For example, com.example.Foo becomes com/example/Foo on Unix, which is then
                    // split into the folder com/example and the file name Foo.class.
                    String relativePath = className.replace(".", File.separator);
                    String relativeFolder = relativePath.substring(0, relativePath.lastIndexOf(File.separator));
                    String fileName = relativePath.substring(relativePath.lastIndexOf(File.separator) + 1) + ".class";
                    // The folder is resolved under tmpdir, so tmpdir "/tmp" or "/tmp/" gives
                    // "/tmp/Vertx/com/example".
                    String absoluteFolder = new File(System.getProperty("java.io.tmpdir"), "Vertx").getPath() + File.separator + relativeFolder;
                    File file = new File(absoluteFolder);
                    // mkdirs creates any missing parent folders; its result is ignored, so a
                    // folder that cannot be created surfaces as an IOException from the stream
                    // below.
                    file.mkdirs();
                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(new File(absoluteFolder + File.separator + fileName));
                        compiledClasses.get(className).writeTo(fos);

                    } catch (IOException ieo) {
                        LoggerWrapper.error(ieo);
                    } finally {
                        // The stream is closed even after a failed write; an exception thrown by
                        // close itself escapes to the outer catch and ends the loop.
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }





        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().addAspectStatistic("CompilingClassLoader.new", System.nanoTime() - start);
        }

    }
}
