/*
 * Runs a TensorFlow Lite model on data that a caller reads and writes directly in Java arrays
 * through the raw addresses these methods return. Calls must go in this order: GetModelBuffer,
 * then filling the model bytes, then Init, which builds the interpreter and returns the input
 * address. Next comes InitObjectDetection or InitPoseEstimation, and then the matching Run method,
 * which returns addresses of its output arrays. Both tasks share outputMap, so only the most
 * recently initialized task's outputs are valid.
 */
package com.galdatix.tflite;

import android.util.Log;

import com.ironz.unsafe.UnsafeAndroid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.nnapi.NnApiDelegate;

public class Inference
{
	private static final String TAG = "Unity";

    private Interpreter tflite;
    private byte[] modelBytes;
    private ByteBuffer inputBuffer;
    private Object[] inputArray;
    private byte[] inputBytes;
    private boolean quantized;
    private int channelSize;
    private int resX;
    private int resY;
    private UnsafeAndroid unsafe = new UnsafeAndroid();


    /**
     * Must be called before Init, which reads the model from modelBytes and takes its length as
     * the model size.
     */
    public long GetModelBuffer(int size)
    {
        modelBytes = new byte[size];
        return toAddress(modelBytes);
    }

    public long Init(boolean useGpu, int resX, int resY, boolean quant) throws NoSuchFieldException, IllegalAccessException
    {
        quantized = quant;
        this.resX = resX;
        this.resY = resY;

        // A quantized model takes one byte per channel value and a float model takes four; a
        // 224x224 float input gives 3*224*224*4 = 602112 bytes.
        channelSize = quantized ? 1: 4;

        // Copies the model into a direct buffer, and that buffer is what the Interpreter is built
        // from at the end of Init.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(modelBytes.length);
        byteBuffer.put(modelBytes);
        byteBuffer.order(ByteOrder.nativeOrder());

        inputBytes = new byte[3 * resX * resY * channelSize];
        // Wrapping inputBytes rather than copying it means the pixels the caller writes through
        // the returned address are exactly what the model reads.
        inputBuffer = ByteBuffer.wrap(inputBytes);
        inputBuffer.order(ByteOrder.nativeOrder());
        inputBuffer.limit(inputBuffer.capacity());
        inputArray = new Object[] { inputBuffer };

        Interpreter.Options options = (new Interpreter.Options()).setAllowBufferHandleOutput(true).setAllowFp16PrecisionForFp32(true);
        CompatibilityList compatList = new CompatibilityList();

        // The GPU is used only when requested and supported; otherwise the NNAPI delegate with
        // four threads is used.
        if (useGpu && compatList.isDelegateSupportedOnThisDevice())
        {
            GpuDelegate.Options delegateOptions = compatList.getBestOptionsForThisDevice();
            options.addDelegate(new GpuDelegate(delegateOptions));
        }
        else
        {
            options.addDelegate(new NnApiDelegate());
            options.setNumThreads(4);
        }

        tflite = new Interpreter(byteBuffer, options);

        Log.d(TAG, "Model initialized.");

        return toAddress(inputBytes);
    }


    //Object detection
    private float[][][] outputLocations;
    private float[][] outputClasses;
    private float[][] outputScores;
    private float[] outputNumDetections;
    Map<Integer, Object> outputMap;
    private float[] locations;

    /**
     * Output map keys are the model's output indices: scores 0, boxes 1, count 2, classes 3.
     * Calling this replaces any pose estimation map.
     */
    public void InitObjectDetection(int numDetections) throws NoSuchFieldException
    {
        outputLocations = new float[1][numDetections][4];
        outputClasses = new float[1][numDetections];
        outputScores = new float[1][numDetections];
        outputNumDetections = new float[1];

        outputMap = new HashMap<>();
        outputMap.put(1, outputLocations);
        outputMap.put(3, outputClasses);
        outputMap.put(0, outputScores);
        outputMap.put(2, outputNumDetections);

        locations = new float[numDetections * 4];
    }

    public long[] RunObjectDetection() throws IllegalAccessException, NoSuchFieldException
    {
        // Rewinding lets every run read the input from position 0.
        inputBuffer.rewind();
        tflite.runForMultipleInputsOutputs(inputArray, outputMap);

        // Only the reported detections are flattened; a count of 2.0 fills locations[0..7] and
        // leaves the rest from earlier runs.
        for (int i = 0; i < outputNumDetections[0]; i++)
        {
            locations[i * 4 + 0] = outputLocations[0][i][0];
            locations[i * 4 + 1] = outputLocations[0][i][1];
            locations[i * 4 + 2] = outputLocations[0][i][2];
            locations[i * 4 + 3] = outputLocations[0][i][3];
        }

        // The four addresses are returned in the order count, scores, classes, flattened boxes.
        return new long[] { toAddress(outputNumDetections), toAddress(outputScores[0]), toAddress(outputClasses[0]), toAddress(locations) };
    }

    //Pose estimation
    private int numPoints;
    private int PEoutputW;
    private int PEoutputH;
    FloatBuffer outputBuffer;
    private float[] flatHeatMapBuffer;
    public void InitPoseEstimation(int PEoutputW, int PEoutputH, int numPoints) throws NoSuchFieldException
    {
        this.numPoints = numPoints;
        this.PEoutputW = PEoutputW;
        this.PEoutputH = PEoutputH;

        // A heap buffer is used so that array() can expose its contents after each run.
        outputBuffer = FloatBuffer.allocate(PEoutputW * PEoutputH * numPoints);

        outputMap = new HashMap<>();
        outputMap.put(0, outputBuffer);

        flatHeatMapBuffer = new float[PEoutputW * PEoutputH * numPoints];
    }

    public long RunPoseEstimation() throws IllegalAccessException
    {
        inputBuffer.rewind();
        tflite.runForMultipleInputsOutputs(inputArray, outputMap);

        outputBuffer.rewind();

        float[] array = outputBuffer.array();

        int source = 0;

        // Reorders the interleaved model output into one heat map plane per point
        for (int j = 0; j < PEoutputH; j++)
        {
                int pixel = PEoutputW * j;

                for (int k = 0; k < PEoutputW; k++)
                {
                    for (int i = 0; i < numPoints; i++)
                    {
                        // With W=2, H=2 and three points, source 5 is pixel 1 of point 2, so
                        // planeStart is 8 and the value lands at index 9.
                        int planeStart = i * PEoutputW * PEoutputH;

                        flatHeatMapBuffer[planeStart + pixel] = array[source];

                        source++;
                    }

                    pixel++;
                }
        }


        return toAddress(flatHeatMapBuffer);
    }

    // Reads the compressed reference of the object as its native address
    private long toAddress(Object obj)
    {
        // Putting the object in a one-slot array places its reference at arrayBaseOffset, where
        // getInt can read it.
        Object[] arr = new Object[] {obj};
        long baseOffset = unsafe.arrayBaseOffset(Object[].class);
        return normalize(unsafe.getInt(arr, baseOffset)) + 12L;
    }

    private long normalize(int val)
    {
        // Widens without sign extension through a 32-bit mask, so -2 becomes 4294967294 while
        // non-negative values pass unchanged.
        return (val >= 0) ? val : (~0L >>> 32) & val;
    }
}
