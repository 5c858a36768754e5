package com.talrolix.notificationservice;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
