package com.almero.app.musicfx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.almero.app.musicfx.audiofx.AudioEffectManageService;
import com.almero.app.musicfx.audiofx.IAudioEffectManageService;
import com.almero.app.musicfx.common.Global;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the platform's part that Robolectric leaves out: the phone's model, the real effect
 * service created and handed the intents that the app starts it with, its binder answered to
 * bindService, and the activities that the app starts launched.
 */
public class Host {
    public static final String MUSIC = "com.almero.app.music";
    public static final String MOVIE = "com.almero.app.movie";

    /**
     * Every service made here stays reachable: a finalized service clears the effect maps that
     * all instances share, which would happen in the middle of a later test.
     */
    private static final List<AudioEffectManageService> SERVICES = new ArrayList<>();

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<AudioEffectManageService> service;
    private int mStartId = 0;

    /** The model as a new process reads it, with MusicFXApplication's start done again. */
    public static void useModel(String model) {
        ShadowSystemProperties.override("ro.product.model", model);
        ReflectionHelpers.setStaticField(Global.class, "mModelName", "");
        ReflectionHelpers.setStaticField(Global.class, "mDeviceName", "");
        ReflectionHelpers.setStaticField(Global.class, "mModelInfo", null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    public Host(String model) {
        useModel(model);
        service = Robolectric.buildService(AudioEffectManageService.class).create();
        SERVICES.add(service.get());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioEffectManageService.class), service.get().onBind(null));
    }

    /** The service's binder as a client bound in this process gets it. */
    public IAudioEffectManageService binder() {
        return IAudioEffectManageService.Stub.asInterface(service.get().onBind(null));
    }

    /** A player's start of the service, such as an effect session opened or closed. */
    public void start(String action, String packageName, int audioSession, Bundle extras) {
        Intent intent = new Intent(action).putExtra("android.media.extra.PACKAGE_NAME", packageName)
                .putExtra("android.media.extra.AUDIO_SESSION", audioSession);
        if (extras != null) {
            intent.putExtras(extras);
        }
        app.startService(intent.setClass(app, AudioEffectManageService.class));
        settle();
    }

    /** Hands the service each intent that it was started with, then runs the main looper. */
    public void settle() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
        idle(0);
    }

    /** Runs the main looper, with what is posted up to the given time. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens an activity; a non-null caller stands for a player's startActivityForResult. */
    public <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent, String caller) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        shadowOf(controller.get()).setCallingPackage(caller);
        controller.setup();
        settle();
        return controller;
    }

    /** Opens the activity that the given one starts, waiting for a start made off the main thread. */
    public ActivityController<? extends Activity> openStarted(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        for (int wait = 0; intent == null && wait < 500; wait++) {
            Thread.sleep(10);
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent, null);
    }
}
