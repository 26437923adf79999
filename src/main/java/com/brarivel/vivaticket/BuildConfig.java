package com.brarivel.vivaticket;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
