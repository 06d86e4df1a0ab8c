/*
 * Stand-in for the StarCore scripting bridge (com.srplab.www.starcore), which no registry
 * serves: the raw Lua context, whose global functions are called through luaj. Numbers go
 * in as Lua numbers, double arrays as Lua tables indexed from 1.
 */
package com.srplab.www.starcore;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public final class StarObjectClass {

	private final Globals globals;

	StarObjectClass(Globals globals) {
		this.globals = globals;
	}

	public double _Calldouble(String functionName, Object... args) {
		LuaValue[] luaArgs = new LuaValue[args.length];
		for (int i = 0; i < args.length; i++)
			luaArgs[i] = toLua(args[i]);
		return globals.get(functionName).invoke(luaArgs).arg1().todouble();
	}

	private static LuaValue toLua(Object value) {
		if (value instanceof double[]) {
			double[] array = (double[]) value;
			LuaTable table = new LuaTable();
			for (int i = 0; i < array.length; i++)
				table.set(i + 1, LuaValue.valueOf(array[i]));
			return table;
		}
		if (value instanceof Number)
			return LuaValue.valueOf(((Number) value).doubleValue());
		return value == null ? LuaValue.NIL : LuaValue.valueOf(value.toString());
	}
}
