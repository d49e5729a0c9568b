// Stand-in for the UnsafeAndroid library (not served by Maven Central): the members that
// Inference calls, handed on to the JDK's sun.misc.Unsafe.
package com.ironz.unsafe;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public class UnsafeAndroid {

    private static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public int arrayBaseOffset(Class<?> clazz) {
        return UNSAFE.arrayBaseOffset(clazz);
    }

    public int getInt(Object obj, long offset) {
        return UNSAFE.getInt(obj, offset);
    }
}
