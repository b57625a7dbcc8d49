package com.meldavex.jet;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import app.net.InputDeviceChangeListener;

import com.google.android.gms.games.AchievementsClient;

/**
 * Base of the game activity. Holds the shared achievement state and hands keys, gamepad motion and
 * trim-memory levels to the engine through JetJniLib. The input-device listener is registered in
 * onCreate, so gamepads that come, change or go refresh the engine's pad state.
 */
public class BaseGameActivity extends FragmentActivity {

    /** Set on Play Games sign-in, cleared on its failure; null while not signed in. */
    public static AchievementsClient achievementsClient = null;

    /** True while an achievement update is being sent. */
    public static boolean isAchievementUpdate = false;

    public LogWrap logger = new LogWrap();

    private InputDeviceChangeListener inputDeviceListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pads already plugged in are reported once; later add/change/remove events refresh them.
        inputDeviceListener = new InputDeviceChangeListener();
        ((InputManager) getSystemService(Context.INPUT_SERVICE)).registerInputDeviceListener(inputDeviceListener, null);
        GamePadListener.updateDevices();
    }

    @Override
    protected void onDestroy() {
        if (inputDeviceListener != null) {
            ((InputManager) getSystemService(Context.INPUT_SERVICE)).unregisterInputDeviceListener(inputDeviceListener);
            inputDeviceListener = null;
        }
        super.onDestroy();
    }

    /**
     * Every key goes to the engine. The volume keys also keep their system behaviour; all other
     * keys (back included) are consumed, so the engine alone decides what they do.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        JetJniLib.onKeyDown(keyCode);
        if (isVolumeKey(keyCode)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        JetJniLib.onKeyUp(keyCode);
        if (isVolumeKey(keyCode)) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    private static boolean isVolumeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
    }

    /** Joystick motion goes to the engine as pad input and never reaches the touch path. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (GamePadListener.handleMotionEvent(event)) return true;
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        JetJniLib.onTrimMemory(level);
    }
}
