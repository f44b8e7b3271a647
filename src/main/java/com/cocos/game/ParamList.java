/*
 * Copies the varargs into a new ArrayList, so the result can grow, unlike the fixed-size
 * Arrays.asList view.
 */
package com.cocos.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds a list of strings. */
public class ParamList {
    public static List<String> of(String... items) {
        return new ArrayList<String>(Arrays.asList(items));
    }
}
