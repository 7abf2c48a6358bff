// Stand-in for the Taurus framework's array entity (a list sent on the wire as JSON).
package com.taurus.core.entity;

public interface ITArray {

    int size();

    Integer getInt(int index);

    ITObject getTObject(int index);

    TData get(int index);

    void addInt(int value);

    void addTObject(ITObject value);

    String toJson();
}
