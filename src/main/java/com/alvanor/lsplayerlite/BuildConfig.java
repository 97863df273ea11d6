package com.alvanor.lsplayerlite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
