// Stand-in for React Native (react-android is not served here): makes the maps and arrays that
// cross the bridge, from plain Java values as JavaScript would send them.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    public static WritableMap makeNativeMap(Map<String, Object> map) {
        JavaOnlyMap result = new JavaOnlyMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value == null) result.putNull(key);
            else if (value instanceof Boolean) result.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) result.putInt(key, (Integer) value);
            else if (value instanceof Number) result.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof String) result.putString(key, (String) value);
            else if (value instanceof Map) result.putMap(key, makeNativeMap((Map<String, Object>) value));
            else if (value instanceof List) result.putArray(key, makeNativeArray((List<?>) value));
            else throw new IllegalArgumentException("Unsupported value for " + key + ": " + value);
        }
        return result;
    }

    public static WritableArray makeNativeArray(List<?> list) {
        JavaOnlyArray result = new JavaOnlyArray();
        for (Object value : list) {
            // Only maps are converted; lists and unsupported values go in unchanged, whereas React
            // Native converts or rejects them.
            result.push(value instanceof Map ? makeNativeMap((Map<String, Object>) value) : value);
        }
        return result;
    }
}
