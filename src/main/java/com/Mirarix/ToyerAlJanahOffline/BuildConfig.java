package com.Mirarix.ToyerAlJanahOffline;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
