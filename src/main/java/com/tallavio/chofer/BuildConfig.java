package com.tallavio.chofer;

/**
 * Constantes del APK, generadas por gradle desde los productFlavors.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.tallavio.chofer.qa";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "qa";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.3.0-qa";
  // Field from product flavor: qa
  public static final String ODOO_BASE = "https://pruebas.example";
  // Field from product flavor: qa
  public static final String ODOO_DB = "litografia_test";
}
