package com.beldeza.campro_mobile;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");

}
