package org.meldevex.clock;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
