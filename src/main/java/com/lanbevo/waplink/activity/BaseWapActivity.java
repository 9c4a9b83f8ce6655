package com.lanbevo.waplink.activity;

import android.app.Activity;

/**
 * Base of the waplink screens. The theme of the application gives the window; the screens add
 * their own layout and header.
 */
public class BaseWapActivity extends Activity {
}
