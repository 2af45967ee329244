package com.lanvelix.motorbikegallery;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
