package jp.dorravel.novel.jks;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  /**
   * @deprecated Use "applicationId" instead
   */
  @Deprecated
  public static final String PACKAGE_NAME = "jp.dorravel.novel.jks";
  public static final String APPLICATION_ID = "jp.dorravel.novel.jks";
  public static final String BUILD_TYPE = "product";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "";
  public static final boolean COCOS2D_DEBUG=false;
}
