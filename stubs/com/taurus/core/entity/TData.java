// Stand-in for the Taurus framework's entity element: one value of a TObject or TArray.
package com.taurus.core.entity;

public class TData {

    private final Object value;

    public TData(Object value) {
        this.value = value;
    }

    public Object getObject() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
