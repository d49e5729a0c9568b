// Stand-in for TensorFlow Lite's GPU compatibility list: this machine has no supported GPU.
package org.tensorflow.lite.gpu;

public class CompatibilityList {

    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }

    public GpuDelegate.Options getBestOptionsForThisDevice() {
        return new GpuDelegate.Options();
    }
}
