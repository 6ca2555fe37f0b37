/*
 * Inverts the red, green and blue channels of an image file and writes the result as PNG, keeping
 * alpha. filter always takes the Java per-pixel loop. The RenderScript variant runs a script
 * loaded from the raw invert resource, is public so it can be called directly, and logs its
 * progress.
 */
package jp.dorravel.framework.maidengine.util.filter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import jp.dorravel.framework.maidengine.R;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

/**
 * 画像を反転色化するフィルタクラスです.
 */
public class InvertFilter extends BaseFilter {
    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public InvertFilter(Context context) {
        super(context);
    }

    @Override
    public boolean filter(String srcImagePath, String dstImagePath) {
        // Uses the Java path on every API level.
        return filterWithJava(srcImagePath, dstImagePath);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean filterWithRenderScript(String srcImagePath, String dstImagePath) {
        AppLog.logd(AppLogChannel.MEDIA, "[image_processor] invertWithRS %s %s", srcImagePath, dstImagePath);
        // Bitmapの生成
        Bitmap inputImage = BitmapFactory.decodeFile(srcImagePath);
        // A missing or undecodable source returns false and writes nothing.
        if (inputImage == null) {
            return false;
        }
        Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);

        // RenderScriptオブジェクトの生成
        RenderScript rs = RenderScript.create(getContext());

        // 入力用Allocationの生成
        Allocation input = Allocation.createFromBitmap(rs, inputImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

        // 出力用Allocationの生成
        Allocation output = Allocation.createTyped(rs, input.getType());

        // The script is built from the raw invert resource through this filter's context.
        ScriptC_invert invert = new ScriptC_invert(rs, getContext().getResources(), R.raw.invert);
        // Processes every input element into output.
        invert.forEach_root(input, output);

        // 出力用Allocationから出力用Bitmapを生成
        output.copyTo(outputImage);
        AppLog.logd(AppLogChannel.MEDIA, "[image_processor] invert finished");

        // リソースの解放
        rs.destroy();

        // The write result is logged before it is returned.
        boolean result = write(outputImage, dstImagePath);
        AppLog.logd(AppLogChannel.MEDIA, "[image_processor] invert end %b", result);
        return result;
    }

    public boolean filterWithJava(String srcImagePath, String dstImagePath) {
        // Bitmapの生成
        Bitmap inputImage = BitmapFactory.decodeFile(srcImagePath);
        // A missing or undecodable source returns false and writes nothing.
        if (inputImage == null) {
            return false;
        }
        // A mutable copy is needed for setPixels.
        Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);

        int width = outputImage.getWidth();
        int height = outputImage.getHeight();

        // Bitmapをピクセル配列に変換
        int[] pixel = new int[width * height];
        // Pixels are read row-major with stride width.
        outputImage.getPixels(pixel, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixel[y * width + x];

                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                int a = Color.alpha(color);

                // Each channel becomes 255 minus its value, so 30 turns into 225, and inverting
                // twice gives back the original.
                pixel[y * width + x] = Color.argb(a, 255 - r, 255 - g, 255 - b);
            }
        }

        // ピクセルデータを出力
        outputImage.setPixels(pixel, 0, width, 0, 0, width, height);

        // Returns false if the PNG cannot be written.
        return write(outputImage, dstImagePath);
    }
}
