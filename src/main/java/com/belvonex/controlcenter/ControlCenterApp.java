/*
 * Sets up the application process: MultiDex is installed as the base context is attached, and
 * Fabric is started with the Crashlytics and Answers kits in onCreate.
 */
package com.belvonex.controlcenter;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

public class ControlCenterApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Fabric.with(getApplicationContext(), new Crashlytics(), new Answers());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, lets classes held in secondary dex files load during
        // startup.
        MultiDex.install(this);
    }
}
