// Stand-in for the Taurus framework's object entity, kept as a map and converted with org.json.
package com.taurus.core.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TObject implements ITObject {

    private final Map<String, Object> map = new LinkedHashMap<>();

    public static TObject newInstance() {
        return new TObject();
    }

    public static TObject newFromJsonData(String json) {
        return fromJson(new JSONObject(json));
    }

    static TObject fromJson(JSONObject json) {
        TObject obj = new TObject();
        for (String key : json.keySet()) {
            obj.map.put(key, fromJsonValue(json.get(key)));
        }
        return obj;
    }

    static Object fromJsonValue(Object value) {
        if (value instanceof JSONObject) {
            return fromJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return TArray.fromJson((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    static Object toJsonValue(Object value) {
        if (value instanceof TObject) {
            return ((TObject) value).toJsonObject();
        }
        if (value instanceof TArray) {
            return ((TArray) value).toJsonArray();
        }
        return value == null ? JSONObject.NULL : value;
    }

    static Integer toInt(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        map.forEach((key, value) -> json.put(key, toJsonValue(value)));
        return json;
    }

    @Override
    public Integer getInt(String key) {
        return toInt(map.get(key));
    }

    @Override
    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public ITObject getTObject(String key) {
        return (ITObject) map.get(key);
    }

    @Override
    public ITArray getTArray(String key) {
        return (ITArray) map.get(key);
    }

    @Override
    public TData get(String key) {
        return map.containsKey(key) ? new TData(map.get(key)) : null;
    }

    @Override
    public void putInt(String key, Integer value) {
        map.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        map.put(key, value);
    }

    @Override
    public void putTObject(String key, ITObject value) {
        map.put(key, value);
    }

    @Override
    public void putTArray(String key, ITArray value) {
        map.put(key, value);
    }

    @Override
    public void del(String key) {
        map.remove(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public String toJson() {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
