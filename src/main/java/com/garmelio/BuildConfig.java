package com.garmelio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
