package com.cocos.lib;

import android.app.Activity;

/**
 * Stand-in for the engine's activity (the engine's Java library, com.cocos.lib, is not served).
 * The engine draws the game in it; here it is a plain Activity whose content view stays empty.
 */
public class CocosActivity extends Activity {
}
