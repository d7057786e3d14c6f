package com.solravik.Quarto;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
