/*
 * Keys and values are kept in two parallel lists at matching indexes. add appends without checking
 * for repeats and get scans in order, so when a key appears twice the first one added wins.
 */
package ru.yandex;

import java.util.ArrayList;

/**
 * The attributes of one XML element, in document order.
 */
public final class KeyValueList {

    private final ArrayList keys = new ArrayList();
    private final ArrayList values = new ArrayList();

    void add(String key, String value) {
        keys.add(key);
        values.add(value);
    }

    /**
     * Null when the element has no such attribute.
     */
    public String get(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).equals(key)) {
                return (String) values.get(i);
            }
        }
        return null;
    }
}
