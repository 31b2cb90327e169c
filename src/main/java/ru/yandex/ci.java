package ru.yandex;

/**
 * Names the core native library that CoreApplication is asked to load.
 */
public final class ci {

    private static final String NATIVE_LIBRARY = "ymkcore";

    private ci() {
    }

    public static String b() {
        return NATIVE_LIBRARY;
    }
}
