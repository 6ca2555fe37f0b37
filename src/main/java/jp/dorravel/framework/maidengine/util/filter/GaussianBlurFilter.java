/*
 * Blurs an image file and writes the result as PNG through BaseFilter.write. filter rejects a
 * strength of zero or less. On API 17 and later it uses the RenderScript blur intrinsic; on older
 * versions it uses a Java fallback. The fallback shrinks the image, runs a 7x7 weighted kernel one
 * or more times through gaussianRepeat and gaussian, then scales the result back to its original
 * size. mBlurSize defaults to 3 and is changed through the chainable setBlurSize.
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
import android.renderscript.ScriptIntrinsicBlur;

/**
 * 画像にぼかし加工を行うフィルタです.
 *
 */
public class GaussianBlurFilter extends BaseFilter {
    /** カーネルサイズ  */
    private static final int KERNEL_SIZE = 7;
    /** カーネルサイズ/2  */
    private static final int KERNEL_SIZE_2 = ((KERNEL_SIZE - 1) / 2);

    /** カーネル置換行列 (7 x 7) */
    private static final double[] KERNEL = {
            0.00000067, 0.00002292, 0.00019117, 0.00038771, 0.00019117, 0.00002292, 0.00000067,
            0.00002292, 0.00078634, 0.00655965, 0.01330373, 0.00655965, 0.00078633, 0.00002292,
            0.00019117, 0.00655965, 0.05472157, 0.11098164, 0.05472157, 0.00655965, 0.00019117,
            0.00038771, 0.01330373, 0.11098164, 0.22508352, 0.11098164, 0.01330373, 0.00038771,
            0.00019117, 0.00655965, 0.05472157, 0.11098164, 0.05472157, 0.00655965, 0.00019117,
            0.00002292, 0.00078633, 0.00655965, 0.01330373, 0.00655965, 0.00078633, 0.00002292,
            0.00000067, 0.00002292, 0.00019117, 0.00038771, 0.00019117, 0.00002292, 0.00000067
    };

    /** ぼかしの強さ */
    private float mBlurSize = 3.0f;

    /**
     * コンストラクタ
     * @param context Context
     */
    public GaussianBlurFilter(Context context) {
        super(context);
    }

    /**
     * ぼかしの強さを設定します.
     *
     * @param blurSize ぼかしの強さ
     * @return GaussianBlurFilterオブジェクト
     */
    public GaussianBlurFilter setBlurSize(float blurSize) {
        // No check here; a value of zero or less is rejected only when filter runs.
        mBlurSize = blurSize;
        return this;
    }

    @Override
    public boolean filter(String srcPath, String dstPath) {
        float blurSize = mBlurSize;
        // An invalid strength throws IllegalArgumentException instead of returning false like a
        // failed decode does.
        if (blurSize <= 0.0f) {
            throw new IllegalArgumentException("GaussianBlur blurSize is illegal");
        }

        // The strength passed down is the same value on both paths, but the two paths interpret it
        // differently.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? filterWithRenderScript(srcPath, dstPath, blurSize)
                : filterWithJava(srcPath, dstPath, blurSize);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean filterWithRenderScript(String srcPath, String dstPath, float blurSize) {
        // Bitmapの生成
        Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        // decodeFile returns null for a missing or undecodable file, so nothing is written and
        // false is returned.
        if (inputImage == null) {
            return false;
        }
        // A mutable copy is needed as the target for output.copyTo.
        Bitmap outputImage = inputImage.copy(inputImage.getConfig(), true);

        // RenderScriptオブジェクトの生成
        RenderScript rs = RenderScript.create(getContext());

        // 入力用Allocationの生成
        Allocation input = Allocation.createFromBitmap(rs, inputImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

        // 出力用Allocationの生成
        Allocation output = Allocation.createTyped(rs, input.getType());

        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // setRadius only accepts values above 0 and up to 25, so larger strengths blur at 25.
        scriptIntrinsicBlur.setRadius(Math.min(blurSize, 25.0f));
        scriptIntrinsicBlur.setInput(input);
        // Runs the blur over the whole input allocation and writes the result into output.
        scriptIntrinsicBlur.forEach(output);

        // 出力用Allocationから出力用Bitmapを生成
        output.copyTo(outputImage);

        // リソースの解放
        rs.destroy();

        // Only the blurred copy is written; the decoded input bitmap is left unchanged.
        return write(outputImage, dstPath);
    }

    public boolean filterWithJava(String srcPath, String dstPath, float blurSize) {
        // Bitmapの生成
        Bitmap inputImage = BitmapFactory.decodeFile(srcPath);
        if (inputImage == null) {
            return false;
        }

        // blurSizeから縮小率を求める。
        // blurかけた後に画像サイズを戻すため、縮小した画像に対して処理する(1/2, 1/4)
        int scaleNum = (int) (blurSize / (double) KERNEL_SIZE);
        // Example: blurSize 3 gives 3/7, truncated to 0, so scale is 0.5; blurSize 10 gives 1, so
        // scale is 0.25. Scale stays 1.0 only when scaleNum is negative, which needs blurSize of
        // -7 or less, a value filter rejects.
        double scale = 1.0;
        if (scaleNum >= 1) {
            scale = 0.25;
        } else if (scaleNum == 0) {
            scale = 0.5;
        }

        // 指定画像をコピーします
        Bitmap tempImage = Bitmap.createScaledBitmap(inputImage, (int)(inputImage.getWidth() * scale), (int)(inputImage.getHeight() * scale), true);
        // Blurring the reduced copy makes each 7x7 pass cover a wider area of the original image.
        Bitmap outputImage = gaussianRepeat(tempImage, blurSize);
        // Scaling back up with filtering on restores the source dimensions and adds more
        // smoothing.
        outputImage = Bitmap.createScaledBitmap(outputImage, inputImage.getWidth(), inputImage.getHeight(), true);

        return write(outputImage, dstPath);
    }

    /**
     * 画像をぼかします。
     * blurSizeが8増えるごとにぼかしの回数が1回増えるので、調整すること。
     *
     * @param image 入力画像
     * @param blurSize ぼかしの強さ
     * @return ぼかし後画像
     */
    public static Bitmap gaussianRepeat(Bitmap image, float blurSize) {
        // Example: blurSize 3 gives 1 pass, 8 gives 2 and 20 gives 3.
        int blurCount = (int)(blurSize / 8.0f) + 1;
        // Two mutable copies are used in turn, one as source and one as target, so the caller's
        // bitmap is never written.
        Bitmap image1 = image.copy(image.getConfig(), true);
        Bitmap image2 = image.copy(image.getConfig(), true);
        Bitmap result = image2;
        // Each pass reads image1 and writes image2; the swap then makes the newest output the next
        // pass's input, and result always holds the latest output.
        for (int i = 0; i < blurCount; i++) {
            gaussian(image1, image2);
            result = image2;
            image2 = image1;
            image1 = result;
        }

        return result;
    }

    /**
     * 画像の全ピクセルに対してぼかし処理を行います.
     *
     * @param inputImage 入力画像
     * @param outputImage 出力画像
     * @return ぼかし後画像
     */
    public static Bitmap gaussian(Bitmap inputImage, Bitmap outputImage) {
        int width = inputImage.getWidth();
        int height = inputImage.getHeight();
        // Every pixel is read into inputPixels before any output is written, so each pass uses
        // only values from the previous pass.
        int[] inputPixels = new int[width * height];
        int[] outputPixels = new int[width * height];
        inputImage.getPixels(inputPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                kernelCalc(inputPixels, outputPixels, width, height, j, i);
            }
        }
        // outputImage must be mutable and the same size as inputImage, which gaussianRepeat
        // ensures by copying.
        outputImage.setPixels(outputPixels, 0, width, 0, 0, width, height);
        return outputImage;
    }

    /**
     * カーネルの計算を行います.
     *
     * @param input 処理対象画像データ
     * @param output 出力対象画像データ
     * @param width 画像の幅
     * @param height 画像の高さ
     * @param dx 処理対象X座標
     * @param dy 処理対象y座標
     */
    private static void kernelCalc(int[] input, int[] output, int width, int height, int dx, int dy) {
        int sx = Math.max(0, dx - KERNEL_SIZE_2);
        int ex = Math.min(width - 1, dx + KERNEL_SIZE_2);
        int sy = Math.max(0, dy - KERNEL_SIZE_2);
        int ey = Math.min(height - 1, dy + KERNEL_SIZE_2);

        // value holds the weighted red, green and blue sums; weight holds the sum of kernel
        // entries actually used.
        double[] value = {0.0, 0.0, 0.0};
        double weight = 0.0;
        for (int i = -KERNEL_SIZE_2; i <= KERNEL_SIZE_2; i++) {
            for (int j = -KERNEL_SIZE_2; j <= KERNEL_SIZE_2; j++) {
                // Offsets -3..3 map to kernel indices 0..6, read row-major as ky * 7 + kx.
                int kx = j + KERNEL_SIZE_2;
                int ky = i + KERNEL_SIZE_2;
                int x = (dx + j);
                int y = (dy + i);

                // 画像の外の領域はフィルタをかけない
                if (y < 0 || y >= height || x < 0 || x >= width) {
                    continue;
                }

                int color = input[y * width + x];
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);

                // カーネル値の適用
                value[0] += KERNEL[ky * KERNEL_SIZE + kx] * r;
                value[1] += KERNEL[ky * KERNEL_SIZE + kx] * g;
                value[2] += KERNEL[ky * KERNEL_SIZE + kx] * b;
                // Only in-image taps add weight, so the division below normalises edge pixels; a
                // corner pixel uses just the 4x4 quarter of the kernel.
                weight += KERNEL[ky * KERNEL_SIZE + kx];
            }
        }

        // カーネル計算後はクランプ
        value[0] = Math.max(0.0, Math.min(255.0, value[0] / weight));
        value[1] = Math.max(0.0, Math.min(255.0, value[1] / weight));
        value[2] = Math.max(0.0, Math.min(255.0, value[2] / weight));

        // 出力データに適用
        output[dy * width + dx] = Color.argb(Color.alpha(input[dy * width + dx]), (int) value[0], (int) value[1], (int) value[2]);
    }

}
