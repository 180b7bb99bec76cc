package com.drasano.cqb;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
