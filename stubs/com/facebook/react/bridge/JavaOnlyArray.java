// Stand-in for React Native (the host that loads these modules; it cannot run here): only the members this project calls.
// An array backed by a plain ArrayList, as JS hands it over (numbers are doubles).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JavaOnlyArray implements WritableArray {
    private final List<Object> mBackingList = new ArrayList<>();

    /**
     * Unlike React Native's JavaOnlyArray.of, which keeps the values as given, this passes each
     * one through fromJava, so ints come back as doubles.
     */
    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object value : values) {
            array.mBackingList.add(fromJava(value));
        }
        return array;
    }

    /**
     * What JS would send for a Java value: numbers as doubles, lists and maps as bridge types.
     */
    @SuppressWarnings("unchecked")
    static Object fromJava(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof List) {
            return of(((List<Object>) value).toArray());
        }
        if (value instanceof Map) {
            Object[] pairs = new Object[((Map<String, Object>) value).size() * 2];
            int i = 0;
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                pairs[i++] = entry.getKey();
                pairs[i++] = entry.getValue();
            }
            return JavaOnlyMap.of(pairs);
        }
        return value;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public int size() {
        return mBackingList.size();
    }

    @Override
    public boolean isNull(int index) {
        return mBackingList.get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) mBackingList.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) mBackingList.get(index)).doubleValue();
    }

    @Override
    public int getInt(int index) {
        return ((Number) mBackingList.get(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) mBackingList.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mBackingList.get(index);
    }

    /**
     * Nested bridge maps and arrays come back as HashMap and ArrayList here; React Native's
     * JavaOnlyArray copies its backing list unchanged.
     */
    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object value : mBackingList) {
            out.add(toJava(value));
        }
        return out;
    }

    @Override
    public void pushString(String value) {
        mBackingList.add(value);
    }

    @Override
    public void pushMap(ReadableMap map) {
        mBackingList.add(map);
    }

    @Override
    public String toString() {
        return mBackingList.toString();
    }
}
