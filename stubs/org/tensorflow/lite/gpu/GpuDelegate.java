// Stand-in for TensorFlow Lite's GPU delegate: a plain delegate, as no GPU runs here.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {

    public GpuDelegate(Options options) {
    }

    public static class Options {
    }
}
