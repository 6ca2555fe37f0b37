/*
 * Gives an image file a sepia tone and writes it as PNG, keeping alpha. filter always uses the
 * private Java per-pixel loop. The public RenderScript variant runs a script loaded from the raw
 * sepia resource.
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

/**
 * 画像をセピア色にするフィルタクラスです.
 *
 */
public class SepiaFilter extends BaseFilter {
    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public SepiaFilter(Context context) {
        super(context);
    }

    @Override
    public boolean filter(String srcImagePath, String dstImagePath) {
        // Uses the Java path on every API level.
        return filterWithJava(srcImagePath, dstImagePath);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean filterWithRenderScript(String srcImagePath, String dstImagePath) {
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

        // The script is built from the raw sepia resource through this filter's context.
        ScriptC_sepia sepia = new ScriptC_sepia(rs, getContext().getResources(), R.raw.sepia);
        // Processes every input element into output.
        sepia.forEach_root(input, output);

        // 出力用Allocationから出力用Bitmapを生成
        output.copyTo(outputImage);

        // リソースの解放
        rs.destroy();

        return write(outputImage, dstImagePath);
    }

    private boolean filterWithJava(String srcImagePath, String dstImagePath) {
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

                // The coefficients are all positive, so only an upper clamp is applied. For white
                // (255, 255, 255), red gives 1.351 x 255 = 344, clamped to 255, and blue gives
                // 0.937 x 255 = 238.
                int newR = Math.min(255, (int) (0.393 * r + 0.769 * g + 0.189 * b));
                int newG = Math.min(255, (int) (0.349 * r + 0.689 * g + 0.168 * b));
                int newB = Math.min(255, (int) (0.272 * r + 0.534 * g + 0.131 * b));

                // Alpha is carried over unchanged.
                pixel[y * width + x] = Color.argb(a, newR, newG, newB);
            }
        }

        // ピクセルデータを出力
        outputImage.setPixels(pixel, 0, width, 0, 0, width, height);

        return write(outputImage, dstImagePath);
    }
}
