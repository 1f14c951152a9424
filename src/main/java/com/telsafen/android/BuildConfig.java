package com.telsafen.android;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
