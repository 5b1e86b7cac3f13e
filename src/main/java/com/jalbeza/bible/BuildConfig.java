package com.jalbeza.bible;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalbeza.bible.hebrew";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hebrew_free";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.6";
  // Fields from product flavor: hebrew_free
  public static final String OLD_TESTAMENT = "";
  public static final String NEW_TESTAMENT = "";
  public static final boolean LOCAL_SEARCH_FTS = false;
  public static final boolean NEED_ENGLISH = false;
  public static final boolean IS_PAID = false;
  public static final boolean AUDIO_FREE = true;
  public static final boolean MENU_BIBLE_SETTING = true;
  public static final String EMAIL_SUBJECT = "[Android]Suggestions for Free Hebrew Bible";
  public static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
  public static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
  public static final String NEW_TESTAMENT_SECOND = "New Testament";
  public static final String OLD_TESTAMENT_SECOND = "Old Testament";
  public static final String DATABASE_NAME = "hebrew_20190120.db";
  public static final boolean HAS_TTS = true;
  public static final boolean HAS_AUDIO = true;
  public static final boolean IS_CATHOLIC = false;
  public static final String LOCAL_LANGUAGE_ABBR = "Hb";
  public static final String LOCAL_LANGUAGE = "\u05e2\u05d1\u05e8\u05d9\u05ea";
  public static final boolean IS_BILINGUAL = true;
  public static final boolean IS_RTL = true;
  public static final String LOCAL_STORAGE_PATH = "bibleHebrew";
  public static final String LOCAL_TABLE_NAME = "verse_hebrew";
}
