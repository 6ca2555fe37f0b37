/*
 * Supplies the layout, skip button id and surface view id from this app's resources to the asset
 * video player base class.
 */
package jp.dorravel.novel.jks.app.activity;

import jp.dorravel.common.app.activity.AssetVideoPlayerActivityBase;
import jp.dorravel.novel.jks.R;

public class AssetVideoPlayerActivity extends AssetVideoPlayerActivityBase {

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.fragment_asset_video_player;
    }

    @Override
    protected int getSkipButtonId() {
        return R.id.video_btn_skip;
    }

    @Override
    protected int getSurfaceViewId() {
        return R.id.surfaceView;
    }
}
