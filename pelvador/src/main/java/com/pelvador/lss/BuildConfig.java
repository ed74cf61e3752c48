package com.pelvador.lss;

/**
 * 自动生成的辅助类 - 请勿修改
 */

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvador.lss";
  public static final String BUILD_TYPE = "release";
}
