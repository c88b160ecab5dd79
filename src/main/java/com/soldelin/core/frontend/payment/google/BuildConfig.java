package com.soldelin.core.frontend.payment.google;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.soldelin.core.frontend.payment.google";
  public static final String BUILD_TYPE = "release";
  public static final String BILLING_VERSION = "6.2.1";
}
