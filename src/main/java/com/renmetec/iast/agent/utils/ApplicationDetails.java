/*
 * Holds an application's name with the sets of paths, jar names and class loaders gathered for it.
 * Each set is a ConcurrentHashMap whose keys map to themselves, so adds are thread-safe,
 * duplicates collapse, and null entries throw NullPointerException.
 */
package com.renmetec.iast.agent.utils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationDetails
{
    private String name;
    private Map<String,String> paths;
    private Map<String,String> jars;

    private Map<ClassLoader, ClassLoader> classLoaders;

    public ApplicationDetails(String name)
    {
        this.name = name;
        this.paths = new ConcurrentHashMap<>();
        this.jars = new ConcurrentHashMap<>();

        this.classLoaders = new ConcurrentHashMap<>();
    }



    public String getName()
    {
        return name;
    }

    /**
     * Returns a read-only live view of the keys: later additions show through, while callers
     * cannot modify the set.
     */
    public Set<String> getPaths()
    {
        return Collections.unmodifiableSet(this.paths.keySet());
    }
    void addPath(String path)
    {
        this.paths.put(path, path);
    }

    public Set<String> getJars()
    {
        return Collections.unmodifiableSet(this.jars.keySet());
    }
    public void addJar(String jar)
    {
        this.jars.put(jar, jar);
    }

    Set<ClassLoader> getClassLoaders()
    {
        return Collections.unmodifiableSet(this.classLoaders.keySet());
    }
    void addClassLoader(ClassLoader classLoader)
    {
        this.classLoaders.put(classLoader, classLoader);
    }
}
