// Stand-in for TensorFlow Lite's Interpreter (the real one is native code built for Android and
// loads on no JVM here). It refuses a buffer without the TFLite file identifier, and runs as a
// model whose outputs are its input: float32 values read from inputs[0] fill the outputs in order.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Map;

public class Interpreter {

    public Interpreter(ByteBuffer model, Options options) {
        // The model is read from index 0 whatever its position; bytes 4 to 7 name the format.
        String identifier = "";
        for (int i = 4; i < 8 && i < model.capacity(); i++)
            identifier += (char) model.get(i);
        if (!identifier.equals("TFL3"))
            throw new IllegalArgumentException("Model buffer has no TFL3 file identifier at bytes 4 to 7");
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = (ByteBuffer) inputs[0];
        for (int i = 0; i < outputs.size(); i++)
            fill(outputs.get(i), input);
    }

    private static void fill(Object output, ByteBuffer input) {
        if (output instanceof float[] values) {
            for (int i = 0; i < values.length; i++)
                values[i] = next(input);
        } else if (output instanceof FloatBuffer buffer) {
            while (buffer.hasRemaining())
                buffer.put(next(input));
        } else {
            for (Object element : (Object[]) output)
                fill(element, input);
        }
    }

    private static float next(ByteBuffer input) {
        if (input.remaining() < 4)
            throw new IllegalArgumentException("Input holds too few values for the outputs");
        return input.getFloat();
    }

    public static class Options {

        public Options setAllowBufferHandleOutput(boolean allow) {
            return this;
        }

        public Options setAllowFp16PrecisionForFp32(boolean allow) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }

        public Options setNumThreads(int numThreads) {
            return this;
        }
    }
}
