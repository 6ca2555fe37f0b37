package jp.dorravel.lib.payment;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	@Deprecated
	public static final String PACKAGE_NAME = "jp.dorravel.lib.payment";
	public static final String APPLICATION_ID = "jp.dorravel.lib.payment";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	public static final int VERSION_CODE = 3;
	public static final String VERSION_NAME = "";
	public static final boolean DEBUG = false;
}
