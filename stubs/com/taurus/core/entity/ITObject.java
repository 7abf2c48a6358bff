// Stand-in for the Taurus framework's object entity (a keyed map sent on the wire as JSON).
package com.taurus.core.entity;

public interface ITObject {

    Integer getInt(String key);

    String getString(String key);

    ITObject getTObject(String key);

    ITArray getTArray(String key);

    TData get(String key);

    void putInt(String key, Integer value);

    void putString(String key, String value);

    void putTObject(String key, ITObject value);

    void putTArray(String key, ITArray value);

    void del(String key);

    int size();

    String toJson();
}
