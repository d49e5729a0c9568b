package com.galdatix.tflite;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/** The host's side of the plug-in: writes and reads at the addresses that the library returns. */
final class HostMemory {

    private HostMemory() {}

    static void write(long address, byte[] bytes, int count) {
        MemorySegment.copy(bytes, 0, MemorySegment.ofAddress(address).reinterpret(count), ValueLayout.JAVA_BYTE, 0, count);
    }

    static float[] read(long address, int count) {
        return MemorySegment.ofAddress(address).reinterpret(4L * count).toArray(ValueLayout.JAVA_FLOAT);
    }
}
