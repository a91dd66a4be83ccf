/*
 * Carries a name and a typed value, both set in the constructor and only read afterwards.
 */
package com.nortalia.ringtone.forwhatsapp.event;

public class Event<T> {
    private String name;
    private T value;
    public Event(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
