/*
 * Adds to VolleyRequestBuilder a check that every header in HEADERS_X_YOGA is present before a
 * request is created.
 */
package jp.dorravel.framework.maidengine.client;

import java.util.Map;

public class YogaRequestBuilder extends VolleyRequestBuilder{

	public static final String HEADER_X_YOGA_AUTHORIZATION = "X-Yoga-Authorization";
	public static final String HEADER_X_YOGA_PACKAGE_NAME = "X-Package-Name";
	public static final String HEADER_X_YOGA_VERSION_CODE = "X-Version-Code";
	public static final String HEADER_X_YOGA_BUILD_INFO = "X-Build-Info";
	public static final String HEADER_X_YOGA_VERSION_NAME = "X-Version-Name";
	public static final String HEADER_X_YOGA_REQUEST_FROM = "X-Yoga-Request-From";
	public static final String HEADER_X_YOGA_KPI_ID = "X-Yoga-Kpi-ID";
	public static final String HEADER_X_YOGA_PUSH_TOKEN = "X-Push-Token";

	/**
	 * Names that validateHeader demands; HEADER_X_YOGA_PUSH_TOKEN is not among them, so it is
	 * optional.
	 */
	public static final String[] HEADERS_X_YOGA = new String[] {
		HEADER_X_YOGA_AUTHORIZATION,
		HEADER_X_YOGA_PACKAGE_NAME,
		HEADER_X_YOGA_VERSION_CODE,
		HEADER_X_YOGA_VERSION_NAME,
		HEADER_X_YOGA_BUILD_INFO,
		HEADER_X_YOGA_REQUEST_FROM,
		HEADER_X_YOGA_KPI_ID
	};

	/**
	 * Throws on the first missing name in array order. Only key presence is checked, so a key
	 * mapped to null passes.
	 */
	@Override
	protected void validateHeader() throws VolleyRequestBuildException {
		super.validateHeader();
		Map<String, String> headers = getHeaders();
		for (String headerKey : HEADERS_X_YOGA) {
			if (!headers.containsKey(headerKey)) {
				throw new VolleyRequestBuildException("Header needs " + headerKey);
			}
		}
	}

}
