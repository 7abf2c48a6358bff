// Stand-in for the Taurus framework's extension: the entry of a program run by the server host
// (com.taurus.permanent.Launcher).
package com.taurus.core.routes;

public abstract class Extension {

    public abstract void configRoute(Routes routes);

    public abstract void onStart();
}
