/*
 * Keeps the latest ambient light reading so that callers can poll it. Init registers one listener
 * on every light sensor the device lists. GetLux returns whatever value the most recent event from
 * any of them stored, or 0 before the first event.
 */
package com.galdatix.tflite;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class LightSensorLib {

    private SensorManager mSensorManager;
    private List<Sensor> mLightSensors;
    private float lux;
    private SensorEventListener sensorEventListener;

    public void Init(Context context)
    {
        // Unregistering first means that a repeated Init leaves no earlier listener still writing
        // to lux.
        if (sensorEventListener != null)
            mSensorManager.unregisterListener(sensorEventListener);
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        mLightSensors = mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                Sensor sensor = sensorEvent.sensor;

                if (sensor.getType() == Sensor.TYPE_LIGHT)
                {
                    // For light sensors the first value is illuminance in lux.
                    lux = sensorEvent.values[0];
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        for (int i = 0; i < mLightSensors.size(); i++)
            mSensorManager.registerListener(sensorEventListener, mLightSensors.get(i), 500);
    }

    public float GetLux()
    {
        return lux;
    }

}
