package com.renvovo.waystone;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.renvovo.waystone";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 820700;
  public static final String VERSION_NAME = "0.82.70";
  public static final String AD_POLICY = "https://studio.example/privacy";
  // AdMob ad unit ids.
  public static final String AD_OPEN = "YOUR_APP_OPEN_AD_UNIT_ID";
  public static final String AD_END = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  // One-time pack product ids (INAPP), comma-separated.
  public static final String AD_PACKS = "runes_100,runes_550,runes_1200,runes_2700,ore_2500_xp_2500,ore_15000_xp_15000,ore_40000_xp_40000,ore_120000_xp_120000,bundle_ore_10000_runes_250,bundle_ore_30000_runes_800";
  public static final String AD_SUB = "ad_free";
}
