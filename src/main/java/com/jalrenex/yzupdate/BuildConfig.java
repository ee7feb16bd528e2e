package com.jalrenex.yzupdate;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
