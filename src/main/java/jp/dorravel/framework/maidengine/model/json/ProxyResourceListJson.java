/*
 * Proxy response wrapping one ResourceListJson as its content, with no list form; setContent lets
 * a caller attach content directly, and hasContent is true once it is non-null.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ProxyResourceListJson extends ProxyJson<ResourceListJson> {

    @Expose
    private ResourceListJson content;

    @Override
    public ResourceListJson getContent() {
        return this.content;
    }

    @Override
    public List<ResourceListJson> getContentList() {
        return null;
    }

    public void setContent(ResourceListJson json) {
        this.content = json;
    }
}
