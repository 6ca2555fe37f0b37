package jp.dorravel.novel.jks;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Holds the app's custom permission name, which includes the package name.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="jp.dorravel.novel.jks.permission.C2D_MESSAGE";
  }
}
