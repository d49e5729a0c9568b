/*
 * Checks that Inference hands back detection and pose outputs at host memory addresses. The
 * Interpreter copies input floats to the outputs in order, so each expected array follows from an
 * output's place in that sequence. Each test loads the model and writes the frame before the
 * matching Init and Run calls.
 */
package com.galdatix.tflite;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InferenceTest {

    private final Inference inference = new Inference();

    /** Loads a model as Unity does, then writes a frame of 3*res*res values 0, 1, 2, ... */
    private void loadAndWriteFrame(int res, int index, float value) throws Exception {
        // Bytes 4 to 7 spell TFL3, the identifier the Interpreter needs before it accepts a model.
        byte[] model = { 0x1c, 0, 0, 0, 'T', 'F', 'L', '3' };
        HostMemory.write(inference.GetModelBuffer(model.length), model, model.length);
        long input = inference.Init(false, res, res, false);
        // Native byte order lets the raw bytes copied by HostMemory.write read back as the same
        // floats.
        ByteBuffer frame = ByteBuffer.allocate(3 * res * res * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 3 * res * res; i++)
            frame.putFloat(i == index ? value : i);
        HostMemory.write(input, frame.array(), frame.capacity());
    }

    @Test
    public void detectsObjectsOnEveryRun() throws Exception {
        // With 3 detections the outputs take scores 0-2, locations 3-14, count 15, classes 16-18.
        loadAndWriteFrame(3, 15, 2);
        inference.InitObjectDetection(3);
        // The second pass, with no new frame, must return the same values.
        for (int run = 0; run < 2; run++) {
            long[] out = inference.RunObjectDetection();
            assertArrayEquals(new float[] { 2 }, HostMemory.read(out[0], 1), 0);
            assertArrayEquals(new float[] { 0, 1, 2 }, HostMemory.read(out[1], 3), 0);
            assertArrayEquals(new float[] { 16, 17, 18 }, HostMemory.read(out[2], 3), 0);
            // Only the two counted rows of locations are copied.
            assertArrayEquals(new float[] { 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 0, 0 }, HostMemory.read(out[3], 12), 0);
        }
    }

    @Test
    public void estimatesPoseAsOnePlanePerPoint() throws Exception {
        // Index -1 matches no slot, so the 12 values stay 0 to 11.
        loadAndWriteFrame(2, -1, 0);
        inference.InitPoseEstimation(2, 2, 3);
        long out = inference.RunPoseEstimation();
        // Three values per cell, one per point; plane 0 takes indices 0, 3, 6, 9.
        assertArrayEquals(new float[] { 0, 3, 6, 9, 1, 4, 7, 10, 2, 5, 8, 11 }, HostMemory.read(out, 12), 0);
    }
}
