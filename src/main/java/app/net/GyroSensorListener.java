/*
 * Copies the three axis readings of each gyroscope event into the shared
 * PlatformUtility.gyroRotation array.
 */
package app.net;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.meldavex.jet.PlatformUtility;

/**
 * ジャイロセンサ
 */
public final class GyroSensorListener implements SensorEventListener {

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        // Events from any other sensor are ignored.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Writes into the existing array rather than replacing it, so code holding that
            // reference reads the newest rates; no locking is used.
            float[] gyro = PlatformUtility.gyroRotation;
            float[] values = sensorEvent.values;
            gyro[0] = values[0];
            gyro[1] = values[1];
            gyro[2] = values[2];
        }
    }
}
