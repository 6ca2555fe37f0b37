/*
 * Builds JSON file paths relative to "json/"; for example, getStoryJsonFilePath("abc") gives
 * "json/abc.json" and getResourceListJsonFilePath("abc") gives "json/abc_resource.json".
 */
package jp.dorravel.framework.maidengine;

public class FrameworkConfig {
    
    public String getResourceListJsonFilePath(String mainStoryJsonId){
        return String.format("json/%s_resource.json", mainStoryJsonId);
    }

    public String getStoryJsonFilePath(String storyJsonId) {
        return String.format("json/%s.json", storyJsonId);
    }

    public String getMainStoryListJsonFilePath(){
        return "json/main_story_list.json";
    }

    public String getQrPreviewJsonFilePath(){
        return "json/qr_preview.json";
    }

    public String getOffsetJsonFilePath() {
        return "json/offset.json";
    }
}
