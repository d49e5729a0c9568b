// Stand-in for TensorFlow Lite's delegate type (the real library is native code built for
// Android and loads on no JVM here).
package org.tensorflow.lite;

public interface Delegate {
}
