package com.quanolin.android.mobilesop.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Default uncaught-exception handler: stores an exception close flag in the "mobilesop_currvals"
 * preferences before the process dies, so that the next start knows how the app was closed.
 */
public final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final Thread.UncaughtExceptionHandler previousHandler;

	private ExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
		this.context = context.getApplicationContext();
		this.previousHandler = previousHandler;
	}

	public static ExceptionHandler inContext(Context context) {
		return new ExceptionHandler(context, Thread.getDefaultUncaughtExceptionHandler());
	}

	private SharedPreferences settings() {
		return context.getSharedPreferences("mobilesop_currvals", 0);
	}

	public int getExceptionCloseFlag() {
		return settings().getInt("msop_exception_flag", 0);
	}

	public void clearExceptionCloseFlag() {
		settings().edit().putInt("msop_exception_flag", 0).commit();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("MOBILESOP", "Uncaught exception", ex);
		settings().edit().putInt("msop_exception_flag", 1).commit();
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
