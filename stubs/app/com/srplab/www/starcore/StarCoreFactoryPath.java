/*
 * Stand-in for the StarCore scripting bridge (com.srplab.www.starcore), which no registry
 * serves. The paths are kept as the app sets them; the Lua replacement needs none.
 */
package com.srplab.www.starcore;

public final class StarCoreFactoryPath {

	public static String StarCoreCoreLibraryPath = "";
	public static String StarCoreShareLibraryPath = "";
	public static String StarCoreOperationPath = "";

	private StarCoreFactoryPath() {
	}
}
