package com.almero.app.musicfx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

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

/**
 * Plays the platform's part that Robolectric leaves out: the phone's model, the real effect
 * service created and handed the intents that the app starts it with, its binder answered to
 * bindService, and the activities that the app starts launched.
 */
public class Host {
    public static final String MUSIC = "com.almero.app.music";
    public static final String MOVIE = "com.almero.app.movie";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<AudioEffectManageService> service;
    private int mStartId = 0;

    /** The model as a new process reads it, with MusicFXApplication's start done again. */
    public static void useModel(String model) {
        ShadowSystemProperties.override("ro.product.model", model);
        // These are set back to their unset values before onCreate runs again with the overridden
        // model.
        ReflectionHelpers.setStaticField(Global.class, "mModelName", "");
        ReflectionHelpers.setStaticField(Global.class, "mDeviceName", "");
        ReflectionHelpers.setStaticField(Global.class, "mModelInfo", null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The given EQ panel's preset ids as a new process has them, before it has met the service. */
    public static void freshProcess(Class<? extends Activity> eqPanel) {
        // -1 for both, which is what the panel holds before the service has given it ids.
        ReflectionHelpers.setStaticField(eqPanel, "EQUALIZER_PRESET_USER", -1);
        ReflectionHelpers.setStaticField(eqPanel, "EQUALIZER_PRESET_TEMP", -1);
    }

    public Host(String model) {
        useModel(model);
        // The service is created only once. Its starts reach it through settle, and binds get the
        // binder below.
        service = Robolectric.buildService(AudioEffectManageService.class).create();
        // Every bindService to the service from the app gets this binder, without a round through
        // the looper.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioEffectManageService.class), service.get().onBind(null));
    }

    /** The service's binder as a client bound in this process gets it. */
    public IAudioEffectManageService binder() {
        return IAudioEffectManageService.Stub.asInterface(service.get().onBind(null));
    }

    /**
     * Binds the screens opened after this to the service through a binder that answers the named
     * call (such as "getEqualizerInfo") with null, as a service that has no answer for it does.
     */
    public void answerNull(String call) {
        final IBinder real = service.get().onBind(null);
        // This is the code that the generated Stub gives the call. A name with no such constant
        // fails here, not when the call is made.
        final int code = ReflectionHelpers.getStaticField(IAudioEffectManageService.Stub.class, "TRANSACTION_" + call);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioEffectManageService.class), new Binder() {
            @Override
            protected boolean onTransact(int transaction, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (transaction != code) {
                    // Every other call goes on to the real service.
                    return real.transact(transaction, data, reply, flags);
                }
                // The reply is what a Stub writes for a null parcelable result: no exception, then
                // 0 in place of the object.
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            }
        });
    }

    /** A player's start of the service, such as an effect session opened or closed. */
    public void start(String action, String packageName, int audioSession, Bundle extras) {
        // These keys are the same strings as AudioEffect's EXTRA_PACKAGE_NAME and
        // EXTRA_AUDIO_SESSION.
        Intent intent = new Intent(action).putExtra("android.media.extra.PACKAGE_NAME", packageName)
                .putExtra("android.media.extra.AUDIO_SESSION", audioSession);
        if (extras != null) {
            // The extras are put after the two keys, so a bundle that holds either key overrides
            // it.
            intent.putExtras(extras);
        }
        app.startService(intent.setClass(app, AudioEffectManageService.class));
        settle();
    }

    /** Hands the service each intent that it was started with, then runs the main looper. */
    public void settle() {
        Intent intent;
        // Robolectric only records startService. Each recorded intent is delivered here, with
        // start ids 1, 2, 3 and so on over this Host's life.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
        // Only what is already due runs here; delayed posts wait for a later idle.
        idle(0);
    }

    /** Runs the main looper, with what is posted up to the given time. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An EQ panel's slider for the given band, tagged with the band's index. */
    public static SeekBar band(Activity eqPanel, int band) {
        // The tag is boxed as a Short, since findViewWithTag compares with equals and an Integer
        // tag would not match.
        return eqPanel.getWindow().getDecorView().findViewWithTag(Short.valueOf((short) band));
    }

    /** Drags a vertical band slider from its middle to the top, its maximum. */
    public void dragToTop(SeekBar bar) {
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f;
        // The gesture starts at half the height and ends at y 0, the top, which the vertical bar
        // reads as its maximum.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 0, 0));
        // 100 ms lets work posted in answer to the drag run as well.
        idle(100);
    }

    /** Opens an activity; a non-null caller stands for a player's startActivityForResult. */
    public <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent, String caller) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        // A null caller leaves getCallingPackage null, as after a plain startActivity.
        shadowOf(controller.get()).setCallingPackage(caller);
        controller.setup();
        settle();
        return controller;
    }

    /** Opens the activity that the given one starts, waiting for a start made off the main thread. */
    public ActivityController<? extends Activity> openStarted(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The wait covers at most 500 polls of 10 ms, about 5 s.
        for (int wait = 0; intent == null && wait < 500; wait++) {
            Thread.sleep(10);
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        // The class is taken from the intent's component and opened with no caller.
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent, null);
    }
}
