package com.dravanix.soshihouse;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
