/*
 * Plain mutable holder for one parameter row: an int id with string name and value, read and
 * changed through getters and setters.
 */
package com.dallevan.decom.fp.models;

/**
 * One row of the "parameters" table: id, name and value.
 */
public class Parameter {

    private int id;
    private String name;
    private String value;

    /**
     * Leaves id at 0 and name and value null until the setters fill them.
     */
    public Parameter() {
    }

    public Parameter(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
