package com.syrivik.student.base;

/**
 * A Flux action: a type string that stores switch on, and the data it carries.
 */
public class Action<T> {

    private final String type;
    private final T data;

    public Action(String type, T data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public T getData() {
        return data;
    }
}
