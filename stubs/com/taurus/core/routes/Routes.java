// Stand-in for the Taurus framework's routes: maps each @ActionKey of the registered controllers
// to its method (Session, ITObject params, int gid).
package com.taurus.core.routes;

import com.taurus.core.entity.ITObject;
import com.taurus.permanent.data.Session;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Routes {

    private static final Logger log = LoggerFactory.getLogger(Routes.class);

    private final Map<String, Object> controllers = new ConcurrentHashMap<>();
    private final Map<String, Method> methods = new ConcurrentHashMap<>();

    public void add(Object controller) {
        for (Method method : controller.getClass().getMethods()) {
            ActionKey key = method.getAnnotation(ActionKey.class);
            if (key != null) {
                controllers.put(key.value(), controller);
                methods.put(key.value(), method);
            }
        }
    }

    public void invoke(String command, Session session, ITObject params, int gid) {
        Method method = methods.get(command);
        if (method == null) {
            log.warn("no route for command {}", command);
            return;
        }
        try {
            method.invoke(controllers.get(command), session, params, gid);
        } catch (Exception e) {
            log.error("route {} failed", command, e);
        }
    }
}
