/*
 * Maps tags to sound ids read from a string-array resource and turns a tag into an asset path of
 * the form directory + sound id + extension. The constructor fills the map once through init;
 * lookups then go tag to sound id to path, with subclasses supplying the directory through getDir.
 */
package jp.dorravel.common.media;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.dorravel.framework.maidengine.util.Storage;

public abstract class MediaAssetMap {

	private static final String EXTENSION = ".ogg";
	
	private Map<String, String> mTagToSoundIdMap;
	
	private Context mContext;
	
	/**
	 * Subclass overrides of init run here, during superclass construction, before any subclass
	 * field initializers.
	 */
	public MediaAssetMap(Context context, int stringArraysId) throws MediaDataException {
		mContext = context;
		
		init(context, stringArraysId);
	}
	
	protected void init(Context context, int stringArraysId) throws MediaDataException {

		String[] array = context.getResources().getStringArray(stringArraysId);
		mTagToSoundIdMap = new LinkedHashMap<String, String>();
		
		if(array != null && array.length > 0) {
			
			for(String element : array) {
				// Each entry must be "tag|soundId"; split drops trailing empty parts, so "a|"
				// gives one part and "a|b|c" three, and both are rejected. A repeated tag keeps
				// its first position but takes the later sound id.
				String[] kv = element.split("\\|");
				
				if(kv == null || kv.length != 2) {
					throw new MediaDataException("Illegal key value format: " + element);
				}
				
				String tag = kv[0];
				String soundId = kv[1];
				
				mTagToSoundIdMap.put(tag, soundId);
			}
		}
	}
	
	protected String getExtension() {
		return EXTENSION;
	}
	
	/**
	 * Returns the live map, so caller changes affect later lookups.
	 */
	public Map<String, String> getMap() {
		return mTagToSoundIdMap;
	}
	
	/**
	 * Returns null for a tag that is not in the map.
	 */
	public String getSoundId(String tag) {
		return mTagToSoundIdMap.get(tag);
	}
	
	public boolean isFileExist(String tag) {
		return Storage.isExistAsset(mContext, getFilePath(tag));
	}
	
	public String getFilePath(String tag) {
		
		String soundId = getSoundId(tag);
		return getFilePathFromSoundId(soundId);
	}
	
	protected String getFilePathFromSoundId(String soundId) {
		
		StringBuilder builder = new StringBuilder(getDir());
		builder.append(soundId).append(getExtension());
		
		return builder.toString();
	}
	
	protected abstract String getDir();
}
