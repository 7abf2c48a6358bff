// Stand-in for the Taurus framework's event: a name and its named parameters.
package com.taurus.core.events;

import java.util.HashMap;
import java.util.Map;

public class Event {

    private final String name;
    private final Map<String, Object> parameters = new HashMap<>();

    public Event(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }
}
