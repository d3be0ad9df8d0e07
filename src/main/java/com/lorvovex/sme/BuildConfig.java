package com.lorvovex.sme;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
