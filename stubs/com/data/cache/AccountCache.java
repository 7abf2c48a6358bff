// Stand-in for the platform's account data cache. It keeps no cached data, so clearing is a no-op.
package com.data.cache;

public class AccountCache extends BaseCache {

    public static void clearData() {
    }
}
