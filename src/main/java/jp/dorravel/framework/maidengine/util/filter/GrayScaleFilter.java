/*
 * Converts an image file to grayscale and writes it as PNG. filter uses a RenderScript color
 * matrix on API 17 and later, and a Java per-pixel loop on older versions. Both paths decode the
 * source, fill a mutable copy and return false if decoding fails.
 */
package jp.dorravel.framework.maidengine.util.filter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicColorMatrix;

/**
 * 画像をグレースケールにするフィルタクラスです.
 *
 */
public class GrayScaleFilter extends BaseFilter {
    /**
     * コンストラクタ
     * @param context Context
     */
    public GrayScaleFilter(Context context) {
        super(context);
    }

    @Override
    public boolean filter(String srcPath, String dstPath) {
        // The version check decides which path runs; callers may also call either public method
        // directly.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? filterWithRenderScript(srcPath, dstPath)
                : filterWithJava(srcPath, dstPath);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean filterWithRenderScript(String srcPath, String dstPath) {
        // Bitmapの生成
        Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        // A missing or undecodable source returns false and writes nothing.
        if (inputImage == null) {
            return false;
        }
        // The mutable copy receives the pixels copied back from the output allocation.
        Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);

        // RenderScriptオブジェクトの生成
        RenderScript rs = RenderScript.create(getContext());

        // 入力用Allocationの生成
        Allocation input = Allocation.createFromBitmap(rs, inputImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

        // 出力用Allocationの生成
        Allocation output = Allocation.createTyped(rs, input.getType());

        // カラーマトリクスフィルタの生成
        ScriptIntrinsicColorMatrix matrix_grayscale = ScriptIntrinsicColorMatrix.create(rs, Element.U8_4(rs));
        // Sets the matrix to its built-in grayscale conversion.
        matrix_grayscale.setGreyscale();

        // Reads every input element and writes the converted value into output.
        matrix_grayscale.forEach(input, output);

        // 出力用Allocationから出力用Bitmapを生成
        output.copyTo(outputImage);

        // リソースの解放
        rs.destroy();

        return write(outputImage, dstPath);
    }

    public boolean filterWithJava(String srcPath, String dstPath) {
        // Bitmapの生成
        Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        // A missing or undecodable source returns false and writes nothing.
        if (inputImage == null) {
            return false;
        }
        // A mutable copy is needed because setPixels requires a mutable bitmap.
        Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);

        int width = outputImage.getWidth();
        int height = outputImage.getHeight();

        // Bitmapをピクセル配列に変換
        int[] pixel = new int[width * height];
        // Pixels are read row-major with stride width, so pixel (x, y) is at y * width + x.
        outputImage.getPixels(pixel, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixel[y * width + x];

                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                int a = Color.alpha(color);

                // The weights add up to 1000, so gray stays between 0 and 255; for example r=200,
                // g=100, b=50 gives 124200 / 1000 = 124, and integer division drops the remainder.
                int gray = (r * 299 + g * 587 + b * 114) / 1000;
                // Alpha is copied unchanged, so transparency survives the conversion.
                pixel[y * width + x] = Color.argb(a, gray, gray, gray);
            }
        }

        // ピクセルデータを出力
        outputImage.setPixels(pixel, 0, width, 0, 0, width, height);

        return write(outputImage, dstPath);
    }
}
