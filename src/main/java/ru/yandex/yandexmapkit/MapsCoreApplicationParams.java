/*
 * Supplies the core setup with the native library name from NativeLibrary and null for the
 * device-id authority, auth authority and beta name.
 */
package ru.yandex.yandexmapkit;

import ru.yandex.NativeLibrary;
import ru.yandex.core.CoreApplicationParams;

public class MapsCoreApplicationParams extends CoreApplicationParams {
	@Override
	public String getNativeLibraryName() {
		return NativeLibrary.getName();
	}

	@Override
	public String getAppDeviceIdAuthority() {
		return null;
	}

	@Override
	public String getAppAuthAuthority() {
		return null;
	}

	@Override
	public String getAppBetaName() {
		return null;
	}
}
