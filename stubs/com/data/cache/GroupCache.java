// Stand-in for the platform's group data cache. It keeps no cached data, so clearing is a no-op.
package com.data.cache;

public class GroupCache extends BaseCache {

    public static void clearData() {
    }

    public static String genKey(int groupId) {
        return "group:" + groupId;
    }
}
