/*
 * A read-only id and name pair filled in by JSON reading; the id is boxed, so it stays null when
 * the JSON leaves it out.
 */
package com.renmetec.iast.agent.dto;

/**
 * The project named in a manager websocket event, read from JSON.
 */
public class Project {

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Project{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
