package com.example.rootdetector;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
