package jp.dorravel.framework.maidengine.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jp.dorravel.framework.maidengine.util.filter.GaussianBlurFilter;
import jp.dorravel.framework.maidengine.util.filter.GrayScaleFilter;

/** The image filters, PNG file to PNG file, on small images with known pixels. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

    private final File mDir = RuntimeEnvironment.getApplication().getCacheDir();

    private String png(String name, int width, int[] argb) throws IOException {
        BufferedImage image = new BufferedImage(width, argb.length / width, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, argb.length / width, argb, 0, width);
        ImageIO.write(image, "png", new File(mDir, name));
        return path(name);
    }

    private String path(String name) {
        return new File(mDir, name).getPath();
    }

    private static int[] pixels(String path) throws IOException {
        BufferedImage image = ImageIO.read(new File(path));
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    public void invertSepiaAndGrayscaleComputeEachPixel() throws IOException {
        String src = png("src.png", 3, new int[]{0xFF0AC8FF, 0xFF643214, 0xFFFFFFFF});

        assertTrue(ImageProcessor.invert(src, path("invert.png")));
        assertArrayEquals(new int[]{0xFFF53700, 0xFF9BCDEB, 0xFF000000}, pixels(path("invert.png")));
        // Sepia weights: R .393/.769/.189, G .349/.689/.168, B .272/.534/.131, capped at 255.
        assertTrue(ImageProcessor.sepia(src, path("sepia.png")));
        assertArrayEquals(new int[]{0xFFCDB88E, 0xFF514838, 0xFFFFFFEE}, pixels(path("sepia.png")));
        // Integer luma (299 r + 587 g + 114 b) / 1000, on the filter's Java path.
        assertTrue(new GrayScaleFilter(RuntimeEnvironment.getApplication()).filterWithJava(src, path("gray.png")));
        assertArrayEquals(new int[]{0xFF959595, 0xFF3D3D3D, 0xFFFFFFFF}, pixels(path("gray.png")));
    }

    @Test
    public void blurSpreadsAnEdgeAndResizeSamplesNearest() throws IOException {
        // 16 x 16: the left half black, the right half white.
        int[] argb = new int[16 * 16];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = i % 16 < 8 ? 0xFF000000 : 0xFFFFFFFF;
        }
        String src = png("edge.png", 16, argb);

        // Blur size 3 runs the 7 x 7 kernel on the half-size image, then scales it back. The edge
        // spreads; the white keeps its level up to the image's border.
        assertTrue(new GaussianBlurFilter(RuntimeEnvironment.getApplication()).filterWithJava(src, path("blur.png"), 3f));
        int[] blurred = pixels(path("blur.png"));
        assertEquals(16 * 16, blurred.length);
        int[] xs = {0, 1, 7, 8, 11, 12, 15};
        int[] reds = {0, 0, 97, 157, 249, 252, 254};
        for (int i = 0; i < xs.length; i++) {
            assertEquals("x=" + xs[i], reds[i], blurred[7 * 16 + xs[i]] >> 16 & 0xFF, 2);
        }

        // On this API level the blur runs as the intrinsic, whose radius stops at 25.
        assertTrue(new GaussianBlurFilter(RuntimeEnvironment.getApplication()).setBlurSize(30f).filter(src, path("blur30.png")));

        assertTrue(ImageProcessor.resize(src, path("half.png"), 0.5f));
        int[] half = pixels(path("half.png"));
        assertEquals(8 * 8, half.length);
        assertEquals(0xFF000000, half[5 * 8 + 3]);
        assertEquals(0xFFFFFFFF, half[5 * 8 + 4]);
    }

    @Test
    public void aMissingSourceFailsEachFilter() {
        // As on a device, a file that does not decode gives null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String none = path("none.png");
        GaussianBlurFilter blur = new GaussianBlurFilter(RuntimeEnvironment.getApplication());
        GrayScaleFilter gray = new GrayScaleFilter(RuntimeEnvironment.getApplication());
        assertFalse(blur.filterWithRenderScript(none, path("out.png"), 3f));
        assertFalse(blur.filterWithJava(none, path("out.png"), 3f));
        assertFalse(gray.filterWithRenderScript(none, path("out.png")));
        assertFalse(gray.filterWithJava(none, path("out.png")));
        assertFalse(ImageProcessor.sepia(none, path("out.png")));
        assertFalse(ImageProcessor.invert(none, path("out.png")));
    }
}
