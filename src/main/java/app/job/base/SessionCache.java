package app.job.base;

import java.util.HashMap;

/** Data handed from the API to the jobs, such as "LOGIN_DATA" for the login. */
public class SessionCache {

    private static SessionCache instance;

    public HashMap<String, Object> data = new HashMap<>();

    public static synchronized SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public void clear() {
        data.clear();
    }
}
