package me.melvolio.melvolioAndroid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
