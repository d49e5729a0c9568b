// Stand-in for TensorFlow Lite's NNAPI delegate: a plain delegate, as no NNAPI runs here.
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

public class NnApiDelegate implements Delegate {
}
