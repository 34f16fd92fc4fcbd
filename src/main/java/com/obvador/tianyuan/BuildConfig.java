package com.obvador.tianyuan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
