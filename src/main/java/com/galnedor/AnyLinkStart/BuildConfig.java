package com.galnedor.AnyLinkStart;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
