package com.tellevia.velrator;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
