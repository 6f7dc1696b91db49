package com.valrovo.jidepi;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
