/*
 * Stand-in for the StarCore scripting bridge (com.srplab.www.starcore), which no registry
 * serves. The service keeps one set of Lua globals of the served luaj: a script run puts its
 * functions there, and the raw context calls them.
 */
package com.srplab.www.starcore;

import org.luaj.vm2.Globals;
import org.luaj.vm2.lib.jse.JsePlatform;

public final class StarServiceClass {

	private Globals globals = JsePlatform.standardGlobals();
	private final StarSrvGroupClass group = new StarSrvGroupClass(this);

	StarServiceClass() {
	}

	public Object _Get(String name) {
		return "_ServiceGroup".equals(name) ? group : null;
	}

	public void _CheckPassword(boolean check) {
	}

	/** Runs the script text in the service's globals; false when it does not compile or fails. */
	public boolean _RunScript(String language, String script, String moduleName, String args) {
		try {
			globals.load(script, "formula").call();
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public StarObjectClass _ImportRawContext(String language, String contextName, boolean isClass, String className) {
		return new StarObjectClass(globals);
	}

	public void _Exit() {
		clear();
	}

	void clear() {
		globals = JsePlatform.standardGlobals();
	}
}
