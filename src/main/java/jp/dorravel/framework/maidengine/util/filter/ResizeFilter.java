/*
 * Resizes an image file by one scale factor applied to both axes and writes the result as PNG.
 * getSize reads only the image bounds; filter multiplies them by mScale, decodes the full image
 * and scales it with filtering off.
 */
package jp.dorravel.framework.maidengine.util.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * 画像のリサイズを行うフィルタクラスです.
 *
 */
public class ResizeFilter extends BaseFilter {
    /** リサイズするサイズ */
    private float mScale = 1.0f;

    /**
     * コンストラクタ
     * @param context Context
     */
    public ResizeFilter(Context context) {
        super(context);
    }

    /**
     * リサイズするサイズを設定します.
     * @param scale リサイズのスケール（100%の場合は1.0f, 50%の場合は0.5f）
     * @return ResizeFilterオブジェクト
     */
    public ResizeFilter setScale(float scale) {
        // Not validated; the value is used as given when filter runs.
        mScale = scale;
        return this;
    }

    /**
     * 現在設定されているリサイズサイズを取得します.
     * @return XY軸にかけるリサイズサイズ
     */
    public float getScale() {
        return mScale;
    }

    /**
     * リサイズ対象画像のサイズを取得します.
     * @param filePath ファイルパス
     * @return 画像のXY軸の点
     */
    public static Point getSize(String filePath){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, decodeFile does not build a bitmap and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new Point(options.outWidth, options.outHeight);
    }

    @Override
    public boolean filter(String srcImagePath, String dstImagePath) {
        // 戻り値
        boolean result = false;

        // 対象画像サイズの取得
        Point size = getSize(srcImagePath);
        float scale = getScale();
        // Casting to int truncates, so a 1001-pixel width at scale 0.5 becomes 500.
        Point newSize = new Point((int)(size.x * scale), (int)(size.y * scale));

        // 新しいBitmapを生成
        Bitmap inputImage = BitmapFactory.decodeFile(srcImagePath);
        // An undecodable source leaves result false and writes nothing.
        if (inputImage != null) {
            // With filtering off, scaling picks the nearest pixels instead of blending them.
            final boolean FILTER = false;
            Bitmap resizedImage = Bitmap.createScaledBitmap(inputImage, newSize.x, newSize.y, FILTER);

            result = write(resizedImage, dstImagePath);
        }

        return result;
    }
}
