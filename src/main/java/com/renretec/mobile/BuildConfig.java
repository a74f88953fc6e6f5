package com.renretec.mobile;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
