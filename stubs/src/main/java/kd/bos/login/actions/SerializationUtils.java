// Stand-in for the host platform: the login module's JSON deserialization helper (backed by fastjson).
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }
}
