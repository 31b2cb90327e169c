/*
 * Stand-in for the outside core library's parameters class (not available here): the four getters that
 * MapsCoreApplicationParams overrides.
 */
package ru.yandex.core;

public abstract class CoreApplicationParams {

    public abstract String getNativeLibraryName();

    public abstract String getAppDeviceIdAuthority();

    public abstract String getAppAuthAuthority();

    public abstract String getAppBetaName();
}
