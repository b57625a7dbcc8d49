/*
 * Any input device being added, changed or removed triggers a full GamePadListener.updateDevices
 * rescan; the device id is not used.
 */
package app.net;

import android.hardware.input.InputManager;

import com.meldavex.jet.GamePadListener;

/**
 * ゲームパッド
 */
public final class InputDeviceChangeListener implements InputManager.InputDeviceListener {
    @Override
    public final void onInputDeviceAdded(int deviceId) {
        GamePadListener.updateDevices();
    }

    @Override
    public final void onInputDeviceChanged(int deviceId) {
        GamePadListener.updateDevices();
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        GamePadListener.updateDevices();
    }
}
