/*
 * Pairs alternating arguments into a LinkedHashMap, which keeps the keys in insertion order.
 */
package com.cocos.game;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds an ordered String-keyed map from alternating keys and values. */
public class ParamMap {
    public static Map<String, Object> of(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Steps by pairs only while a value exists, so a trailing unpaired key is dropped: ("a",
        // 1, "b") gives {a=1}. A repeated key keeps its first position but takes the later value,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
