package com.lanrelor.networksample;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanrelor.hlwyy.zj.pjxrmyy.patient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavors_app";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.2";
  public static final boolean ENABLE_TEST_MODE = false;
  public static final boolean ENABLE_SSL = true;
  public static final String PATIENT_WEB_URL = "https://patient-web.example/modules/m-phonePatient/phone_mz.html";
  public static final String PATIENT_WEB_URL_ALT = "https://patient-web.example/modules/m-phonePatient/phone_mz.html";
  public static final Integer BUILD_NUMBER = 317;
}
