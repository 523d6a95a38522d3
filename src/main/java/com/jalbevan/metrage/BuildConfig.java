package com.jalbevan.metrage;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
