/*
 * Proxy response carrying a list of MainStoryJson entries; the single-content accessor returns
 * null, so hasContent depends on whether the list is present and non-empty.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ProxyMainStoryListJson extends ProxyJson<MainStoryJson> {

    @Expose
    private List<MainStoryJson> content;

    @Override
    public MainStoryJson getContent() {
        return null;
    }

    @Override
    public List<MainStoryJson> getContentList() {
        return this.content;
    }

    public void setContentList(List<MainStoryJson> contentList){
        this.content=contentList;
    }

}
