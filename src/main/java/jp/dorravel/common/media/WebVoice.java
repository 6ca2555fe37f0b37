/*
 * Builds a voice asset path as a fixed directory + voice id + ".ogg" (id "x" gives
 * "Application/sound/voice/mypage/x.ogg") and checks that path with Storage.isExistAsset.
 */
package jp.dorravel.common.media;

import android.content.Context;

import jp.dorravel.framework.maidengine.util.Storage;

public class WebVoice {
	
	private static final String EXTENSION = ".ogg";
	
	private static final String DIR = "Application/sound/voice/mypage/";
	
	private Context mContext;
	
	public WebVoice(Context context) {
		mContext = context;
	}

	public boolean isExist(String voiceId) {
		
		String path = getFilePath(voiceId);
		return Storage.isExistAsset(mContext, path);
	}

	public String getFilePath(String voiceId) {
		return DIR + voiceId + EXTENSION;
	}

}
