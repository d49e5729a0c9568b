package com.galdatix.tflite;

public final class R {

  private R() {}
}
