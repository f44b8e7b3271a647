/* Stand-in for the Cocos engine's CocosActivity: the engine's activity, here a ComponentActivity
 * (an ActivityResultRegistryOwner, as the SDK's social bind needs) with no surface or script
 * engine, as the base of the game's AppActivity. */
package com.cocos.lib;

import androidx.activity.ComponentActivity;

public class CocosActivity extends ComponentActivity {
}
