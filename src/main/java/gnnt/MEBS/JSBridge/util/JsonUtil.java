package gnnt.MEBS.JSBridge.util;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * JSON 工具类, 基于 Gson
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * Empty input gives null; malformed JSON throws Gson's JsonSyntaxException.
     */
    public static <T> T parseFromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
