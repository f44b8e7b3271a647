/* Stand-in for the Cocos engine's CocosActivity: the engine's activity, here a plain Activity with
 * no surface or script engine, as the base of the game's AppActivity. */
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
