/*
 * Installs CineSkin once at process start, before any activity is created.
 */
package com.flextv.livestore;

import android.app.Application;

import com.ralrirex.CineSkin;

public class LiveStoreApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CineSkin.install(this);
    }
}
