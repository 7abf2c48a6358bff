// Stand-in for the platform's room service: joining adds the user of the session ("{user}:ID") to
// the room hash's players list ("[a,b]") in group1_db0 and records the room as the user's current
// one (field "room" of the hash "{user}:ID"), which sign-in reports as roomid.
package taurus.client.business;

import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;

public class GroupRoomBusiness {

    public static synchronized void joinRoom(int groupId, String roomKey, String session, ITObject params) {
        if (session == null || roomKey == null) {
            return;
        }
        String userId = session.substring(session.indexOf(':') + 1);
        try (Jedis jedis = Redis.use().getJedis()) {
            String players = jedis.hget(roomKey, "players");
            List<String> ids = new ArrayList<>();
            if (players != null && players.length() > 2) {
                for (String id : Arrays.asList(players.substring(1, players.length() - 1).split(","))) {
                    ids.add(id.trim());
                }
            }
            if (!ids.contains(userId)) {
                ids.add(userId);
            }
            jedis.hset(roomKey, "players", "[" + String.join(",", ids) + "]");
            jedis.hset(session, "room", roomKey);
        }
    }
}
