/* Stand-in for the Cocos engine's CocosJavascriptJavaBridge: there is no script engine, so each
 * string handed to evalString is kept, in order, for whoever hosts the game to read. */
package com.cocos.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CocosJavascriptJavaBridge {
    private static final List<String> evaluated = Collections.synchronizedList(new ArrayList<String>());

    public static void evalString(String script) {
        // Only recorded; Cocos would run the script in its engine.
        evaluated.add(script);
    }

    /** The scripts evaluated so far, oldest first (a copy). */
    public static List<String> getEvaluated() {
        synchronized (evaluated) {
            return new ArrayList<String>(evaluated);
        }
    }

    public static void clear() {
        evaluated.clear();
    }
}
