// Stand-in for the platform's sign-in service. A login issues a token that is kept as the rest of
// the platform reads it: a key in group1_db0 and a member of the set "{user}:ID_token". There is
// no password check. The answer holds the token and the account (its id and, while the user is in
// a room, roomid) for an id that the account table holds.
package taurus.client.business;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;

import java.sql.SQLException;
import java.util.UUID;

import redis.clients.jedis.Jedis;

public class AccountBusiness {

    private String session;

    public ITObject idPasswordLogin(int id, String password) throws SQLException {
        ITObject result = TObject.newInstance();
        ITObject account = findAccount(id);
        if (account == null) {
            return result;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        try (Jedis jedis = Redis.use().getJedis()) {
            jedis.set(token, "{user}:" + id);
            jedis.sadd("{user}:" + id + "_token", token);
        }
        return answer(id, token, account);
    }

    /**
     * Logs in with a token that is still live; null when the user has none.
     */
    public ITObject fastLogin(int id) throws SQLException {
        try (Jedis jedis = Redis.use().getJedis()) {
            for (String token : jedis.smembers("{user}:" + id + "_token")) {
                if (jedis.exists(token)) {
                    ITObject account = findAccount(id);
                    return account == null ? null : answer(id, token, account);
                }
            }
        }
        return null;
    }

    private ITObject answer(int id, String token, ITObject account) {
        session = "{user}:" + id;
        ITObject result = TObject.newInstance();
        result.putString("token", token);
        result.putTObject("account", account);
        return result;
    }

    private ITObject findAccount(int id) throws SQLException {
        ITArray rows = DataBase.use().executeQueryByTArray("SELECT id FROM `account` WHERE id = ?", id);
        if (rows.size() == 0) {
            return null;
        }
        ITObject account = TObject.newInstance();
        account.putInt("id", id);
        String room = Redis.use().hget("{user}:" + id, "room");
        if (room != null) {
            account.putInt("roomid", Integer.parseInt(room.substring(room.indexOf(':') + 1)));
        }
        return account;
    }

    public String getSession() {
        return session;
    }
}
