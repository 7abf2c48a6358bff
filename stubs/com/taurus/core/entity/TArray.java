// Stand-in for the Taurus framework's array entity, kept as a list and converted with org.json.
package com.taurus.core.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TArray implements ITArray {

    private final List<Object> list = new ArrayList<>();

    static TArray fromJson(JSONArray json) {
        TArray array = new TArray();
        for (int i = 0; i < json.length(); i++) {
            array.list.add(TObject.fromJsonValue(json.get(i)));
        }
        return array;
    }

    JSONArray toJsonArray() {
        JSONArray json = new JSONArray();
        for (Object value : list) {
            json.put(TObject.toJsonValue(value));
        }
        return json;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Integer getInt(int index) {
        return TObject.toInt(list.get(index));
    }

    @Override
    public ITObject getTObject(int index) {
        return (ITObject) list.get(index);
    }

    @Override
    public TData get(int index) {
        return new TData(list.get(index));
    }

    @Override
    public void addInt(int value) {
        list.add(value);
    }

    @Override
    public void addTObject(ITObject value) {
        list.add(value);
    }

    @Override
    public String toJson() {
        return toJsonArray().toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
