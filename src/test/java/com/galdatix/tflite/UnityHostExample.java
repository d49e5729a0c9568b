/*
 * Drives a full host session from system properties: it loads a model file, writes a frame into
 * the returned input address, then runs object detection and pose estimation and prints what it
 * reads back. Finally it feeds optional lux values through a simulated light sensor. Init must
 * succeed before anything else runs, because the input address it returns is where the frame goes.
 */
package com.galdatix.tflite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Does the Unity host's part with the library's own classes, on the files and values given as
 * -Dmodel=FILE -Dframe=FILE [-Dlux=250,40]; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static final int RES = 4;
    private static final int DETECTIONS = 5;
    private static final int POINTS = 3;

    @Test
    public void run() throws Exception {
        Inference inference = new Inference();
        byte[] model = Files.readAllBytes(Paths.get(System.getProperty("model")));
        HostMemory.write(inference.GetModelBuffer(model.length), model, model.length);
        long input;
        // The Interpreter throws IllegalArgumentException for a model without the TFL3 identifier,
        // so the run prints the message and stops.
        try {
            input = inference.Init(false, RES, RES, false);
        } catch (IllegalArgumentException e) {
            System.out.println("Init failed: " + e.getMessage());
            return;
        }
        byte[] frame = Files.readAllBytes(Paths.get(System.getProperty("frame")));
        // The copy is capped at 3*4*4 floats of 4 bytes, 192 bytes; a shorter file writes only its
        // own length.
        HostMemory.write(input, frame, Math.min(frame.length, 3 * RES * RES * 4));

        inference.InitObjectDetection(DETECTIONS);
        long[] out = inference.RunObjectDetection();
        // The count arrives as a float in the first output and is cast to int for the loop.
        int count = (int) HostMemory.read(out[0], 1)[0];
        float[] scores = HostMemory.read(out[1], DETECTIONS);
        float[] classes = HostMemory.read(out[2], DETECTIONS);
        // Each detection has four location values, so row i spans indices 4*i to 4*i+3.
        float[] locations = HostMemory.read(out[3], 4 * DETECTIONS);
        System.out.println("detections: " + count);
        for (int i = 0; i < count; i++)
            System.out.println("score " + scores[i] + " class " + classes[i] + " location "
                    + Arrays.toString(Arrays.copyOfRange(locations, 4 * i, 4 * i + 4)));

        inference.InitPoseEstimation(RES, RES, POINTS);
        // The output holds one 16-value plane per point, 48 floats in all, sliced in turn below.
        float[] planes = HostMemory.read(inference.RunPoseEstimation(), RES * RES * POINTS);
        for (int i = 0; i < POINTS; i++)
            System.out.println("point " + i + " heat map: "
                    + Arrays.toString(Arrays.copyOfRange(planes, i * RES * RES, (i + 1) * RES * RES)));

        Context context = RuntimeEnvironment.getApplication();
        String luxValues = System.getProperty("lux");
        ShadowSensorManager sensorManager = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // With no -Dlux there is no light sensor, so GetLux shows the no-sensor result.
        if (luxValues != null)
            sensorManager.addSensor(light);
        LightSensorLib lightSensor = new LightSensorLib();
        lightSensor.Init(context);
        // Each comma-separated piece becomes one sensor event, and GetLux is printed after each.
        for (String lux : luxValues == null ? new String[0] : luxValues.split(",")) {
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { Float.parseFloat(lux) }).build());
            System.out.println("reading " + lux + ": GetLux " + lightSensor.GetLux());
        }
        System.out.println("GetLux: " + lightSensor.GetLux());
    }
}
