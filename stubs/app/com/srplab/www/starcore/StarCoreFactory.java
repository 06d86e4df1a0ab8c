/*
 * Stand-in for the StarCore scripting bridge (com.srplab.www.starcore), which no registry
 * serves. The factory gives the one service that runs Lua through the served luaj.
 */
package com.srplab.www.starcore;

public final class StarCoreFactory {

	private static StarCoreFactory factory;

	private StarCoreFactory() {
	}

	public static synchronized StarCoreFactory GetFactory() {
		if (factory == null)
			factory = new StarCoreFactory();
		return factory;
	}

	public StarServiceClass _InitSimple(String serviceName, String password, int port, int webPort) {
		return new StarServiceClass();
	}

	public void _ModuleClear() {
	}

	public void _ModuleExit() {
	}
}
