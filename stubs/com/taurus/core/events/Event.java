// Stand-in for the Taurus framework's event: its named parameters.
package com.taurus.core.events;

import java.util.HashMap;
import java.util.Map;

public class Event {

    private final Map<String, Object> parameters = new HashMap<>();

    public Object getParameter(String key) {
        return parameters.get(key);
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }
}
