/*
 * Holds only a constant name, and the private constructor keeps the class from being instantiated.
 */
package ru.yandex;

/**
 * Names the core native library that CoreApplication is asked to load.
 */
public final class NativeLibrary {

    private static final String NATIVE_LIBRARY = "ymkcore";

    private NativeLibrary() {
    }

    public static String getName() {
        return NATIVE_LIBRARY;
    }
}
