/*
 * Inflates activity_main and does nothing else; any branding or recolouring of its views happens
 * outside this class.
 */
package com.flextv.livestore;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen that the launcher opens: backdrop, logo and title.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
