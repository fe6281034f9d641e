package com.sc.cleantask;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
