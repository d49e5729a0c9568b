/*
 * Checks that LightSensorLib tracks the latest lux reading through one sensor listener when a
 * light sensor exists, and reports 0 when it was set up before any light sensor was registered.
 */
package com.galdatix.tflite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class LightSensorLibTest {

    @Test
    public void keepsTheLatestLuxOnlyWhereALightSensorIs() {
        Context context = RuntimeEnvironment.getApplication();
        // This instance runs Init while the sensor manager still has no light sensor.
        LightSensorLib withoutSensor = new LightSensorLib();
        withoutSensor.Init(context);

        ShadowSensorManager sensorManager = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensorManager.addSensor(light);
        LightSensorLib lib = new LightSensorLib();
        lib.Init(context);
        // A second Init must not register a second listener, as the size check proves.
        lib.Init(context);
        assertEquals(1, sensorManager.getListeners().size());

        // Each event replaces the value, so GetLux gives 40 after 250.
        for (float lux : new float[] { 250, 40 }) {
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { lux }).build());
            assertEquals(lux, lib.GetLux(), 0);
        }
        // Events to the other instance's listener must not reach this one.
        assertEquals(0, withoutSensor.GetLux(), 0);
    }
}
