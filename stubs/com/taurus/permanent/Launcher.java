// Stand-in for the Taurus server host: creates the extension, lets it register its routes,
// listens on the port that the settings give the program ("<name>.port"), runs each request's
// @ActionKey method, then calls onStart().
//   java com.taurus.permanent.Launcher <extension class> <program name>
package com.taurus.permanent;

import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;
import com.taurus.core.util.Settings;

public class Launcher {

    public static void main(String[] args) throws Exception {
        Class<?> type = Class.forName(args[0]);
        start((Extension) type.getDeclaredConstructor().newInstance(), Settings.getInt(args[1] + ".port"));
    }

    public static TPServer start(Extension extension, int port) throws Exception {
        Routes routes = new Routes();
        extension.configRoute(routes);
        TPServer server = new TPServer(port, (session, command, params, gid) -> routes.invoke(command, session, params, gid));
        extension.onStart();
        return server;
    }
}
