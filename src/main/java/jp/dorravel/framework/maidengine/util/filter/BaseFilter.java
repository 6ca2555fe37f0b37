package jp.dorravel.framework.maidengine.util.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * フィルタの基底クラスです.
 *
 */
public abstract class BaseFilter {
    /** コンテキスト */
    private Context mContext;

    /**
     * コンストラクタ
     * @param context Context
     */
    public BaseFilter(Context context) {
        mContext = context;
    }

    /**
     * Contextの取得を行います.
     * @return コンテキスト
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * フィルタの処理を行います.
     * @param srcImagePath フィルタを設定する対象のイメージパス
     * @param dstImagePath 出力するイメージパス
     * @return フィルタの処理に成功した場合はtrue
     */
    public abstract boolean filter(String srcImagePath, String dstImagePath);

    /**
     * RenderScriptをサポートしているかどうかを返します.
     * @return RenderScriptのサポートを行っている場合はtrue
     */
    public boolean isSupportRenderScript() {
        boolean result = false;
        try {
            // RenderScriptオブジェクトの生成
            RenderScript rs = RenderScript.create(getContext());
            rs.destroy();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * イメージの書き込みを行います.
     * 出力フォーマットはPNG, 品質は90で出力します.
     *
     * @param image イメージ
     * @param dstImagePath 出力パス
     * @return 書き込みに成功した場合はtrue
     */
    protected boolean write(Bitmap image, String dstImagePath) {
        boolean result = true;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dstImagePath);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            result = image.compress(Bitmap.CompressFormat.PNG, 90, fos);
        } catch (IOException e) {
            result = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }
}
