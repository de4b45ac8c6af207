// Stand-in for React Native (react-android is not served here): an array to or from JavaScript,
// backed by a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

public final class JavaOnlyArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    /**
     * Takes any value unchecked; React Native's JavaOnlyArray instead has one typed push method
     * per kind.
     */
    void push(Object value) {
        values.add(value);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) {
            list.add(value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
        }
        return list;
    }

    @Override
    public void pushMap(ReadableMap value) {
        values.add(value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
