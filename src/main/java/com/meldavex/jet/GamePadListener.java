package com.meldavex.jet;

import android.os.Vibrator;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Gamepad state for the engine. The engine drives one pad, named by its input device id (0 means
 * no pad, as in PlatformUtility.cppPadVibrate): updateDevices reports the first gamepad or joystick
 * found, handleMotionEvent hands joystick motion over as left-stick x/y.
 */
public class GamePadListener {

    /** Pad platform types handed to setPadPlatformType, told apart by the USB vendor id. */
    private static final int PLATFORM_OTHER = 0;
    private static final int PLATFORM_XBOX = 1;
    private static final int PLATFORM_PLAYSTATION = 2;
    private static final int PLATFORM_NINTENDO = 3;

    /**
     * Re-reads the input devices and tells the engine whether a pad is connected, its device id,
     * its platform type and whether it can vibrate and control amplitude (the same pair MainActivity
     * reports for the phone through setVibrateStatus). With no pad: false, 0, other, no vibration.
     */
    public static void updateDevices() {
        InputDevice pad = null;
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device != null && isGamePad(device)) {
                pad = device;
                break;
            }
        }

        int padId = 0;
        int platform = PLATFORM_OTHER;
        boolean hasVibrator = false;
        boolean hasAmplitudeControl = false;
        if (pad != null) {
            padId = pad.getId();
            platform = platformType(pad.getVendorId());
            Vibrator vibrator = pad.getVibrator();
            hasVibrator = vibrator.hasVibrator();
            hasAmplitudeControl = vibrator.hasAmplitudeControl();
        }
        JetJniLib.setPadConnect(pad != null);
        JetJniLib.setPadInputDeviceId(padId);
        JetJniLib.setPadPlatformType(platform);
        JetJniLib.setPadVibrateStatus(padId, hasVibrator, hasAmplitudeControl);
    }

    private static boolean isGamePad(InputDevice device) {
        if (device.isVirtual()) return false;
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private static int platformType(int vendorId) {
        switch (vendorId) {
        case 0x045E: return PLATFORM_XBOX;        // Microsoft
        case 0x054C: return PLATFORM_PLAYSTATION; // Sony
        case 0x057E: return PLATFORM_NINTENDO;    // Nintendo
        default: return PLATFORM_OTHER;
        }
    }

    /**
     * Joystick motion goes to the engine as the device id and the X/Y axes, and counts as handled;
     * any other motion (touch, mouse) is left to the caller.
     */
    public static boolean handleMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) return false;

        JetJniLib.onGenericMotionEvent(event.getDeviceId(),
                event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));
        return true;
    }
}
