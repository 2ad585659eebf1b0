/*
 * At process start, applies the developer all-logging preference to the device's ModelInfo before
 * any activity or service is created.
 */
package com.almero.app.musicfx.common;

import android.app.Application;

import com.almero.app.musicfx.utils.Utils;

public class MusicFXApplication extends Application
{
    @Override
    public void onCreate()
    {
        boolean devAllowAllLog = Utils.getPreference(this, Global.PREF_ITEM_DEV_ALLOW_ALL_LOG, false);
        Global.changeModelInfo(devAllowAllLog);
        
        super.onCreate();
	}

}
