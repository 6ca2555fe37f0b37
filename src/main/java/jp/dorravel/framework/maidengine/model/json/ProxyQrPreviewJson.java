/*
 * Proxy response carrying one QrPreviewJson object; getContentList returns null, so hasContent
 * depends only on whether that object was parsed.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ProxyQrPreviewJson extends ProxyJson<QrPreviewJson> {

    @Expose
    private QrPreviewJson content;

    @Override
    public QrPreviewJson getContent() {

        return this.content;
    }

    @Override
    public List<QrPreviewJson> getContentList() {

        return null;
    }

}
