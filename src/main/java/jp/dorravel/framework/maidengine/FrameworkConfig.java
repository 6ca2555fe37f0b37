package jp.dorravel.framework.maidengine;

public class FrameworkConfig {
    
    /**
     * For id "ep1" the path is "json/ep1_resource.json".
     */
    public String getResourceListJsonFilePath(String mainStoryJsonId){
        final String savePath = String.format("json/%s_resource.json", mainStoryJsonId);
        return savePath;
    }

    /**
     * For id "ep1" the path is "json/ep1.json".
     */
    public String getStoryJsonFilePath(String storyJsonId) {
        final String savePath = String.format("json/%s.json", storyJsonId);
        return savePath;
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
