package com.galvonex.tlttsengine2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
