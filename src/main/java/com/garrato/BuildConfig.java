package com.garrato;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
