/*
 * Stand-in for the StarCore scripting bridge (com.srplab.www.starcore), which no registry
 * serves: the service group of the one Lua service.
 */
package com.srplab.www.starcore;

public final class StarSrvGroupClass {

	private final StarServiceClass service;

	StarSrvGroupClass(StarServiceClass service) {
		this.service = service;
	}

	/** Makes the raw context of the language ready for the service; Lua's globals already are. */
	public void _InitRaw(String language, StarServiceClass service) {
	}

	public void _ClearService() {
		service.clear();
	}
}
