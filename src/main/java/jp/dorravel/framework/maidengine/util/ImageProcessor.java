/*
 * Runs image filters from a source file to a destination file, using static state set by init: the
 * application context given to every filter, and a Handler created on the thread that called init.
 * blur, sepia, grayscale and invert each wrap their filter in a Closure and go through process,
 * while resize calls its filter directly. All four pass isSynchronous as true, so every filter
 * runs on the caller's thread and returns the filter's own success flag. release clears both
 * static fields, so filters built afterwards get a null context.
 */
package jp.dorravel.framework.maidengine.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import jp.dorravel.framework.maidengine.util.filter.GaussianBlurFilter;
import jp.dorravel.framework.maidengine.util.filter.GrayScaleFilter;
import jp.dorravel.framework.maidengine.util.filter.InvertFilter;
import jp.dorravel.framework.maidengine.util.filter.ResizeFilter;
import jp.dorravel.framework.maidengine.util.filter.SepiaFilter;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public class ImageProcessor {

    /**
     * One filter run that returns its success flag, so process can run the same work either inline
     * or in the background.
     */
    private interface Closure {
        boolean process();
    }
    private static Context sApplicationContext;
    private static Handler sHandler;


    /**
     * Accepts an Application as it is, or an Activity's application context; anything else throws.
     * The no-argument Handler binds to the calling thread's Looper, so init must run on a thread
     * that has one, such as the main thread.
     */
    public static void init(Context applicationContext) {
        if (applicationContext instanceof Application) {
            sApplicationContext = applicationContext;
        } else if (applicationContext instanceof Activity) {
            sApplicationContext = ((Activity) applicationContext).getApplicationContext();
        } else {
            throw new IllegalArgumentException("ImageProcessor should be initialized with application Context.");
        }
        sHandler = new Handler();
    }

    public static void release() {
        sApplicationContext = null;
        sHandler = null;
    }

    /**
     * Synchronous mode runs the closure right here and returns its result. Asynchronous mode posts
     * to sHandler, which then starts an AsyncTask to run the closure off that thread, and returns
     * true at once. In that mode the closure's own result is dropped, so true means only that the
     * work was queued, and the branch needs init first because it uses sHandler.
     */
    private static boolean process(final boolean isSynchronous, final Closure closure) {
        boolean result = false;
        if (isSynchronous == false) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    (new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            closure.process();
                            return null;
                        }
                    }).execute();
                }
            });
            result = true;
        } else {
            result = closure.process();
        }
        return result;
    }

    public static boolean resize(String srcPath, String dstPath, float scale) {
        // Bypasses process and runs on the caller's thread; the scale must be set before filter is
        // called.
        ResizeFilter filter = new ResizeFilter(sApplicationContext);
        filter.setScale(scale);
        return filter.filter(srcPath, dstPath);
    }

    public static boolean blur(final String srcPath, final String dstPath, final float blurSize) {
        // true keeps the blur on the calling thread, so the returned flag is the filter's real
        // result rather than a queued-work true.
        final boolean isSynchronous = true;
        return process(isSynchronous, new Closure() {
            @Override
            public boolean process() {
                final GaussianBlurFilter filter = new GaussianBlurFilter(sApplicationContext);
                filter.setBlurSize(blurSize);
                return filter.filter(srcPath, dstPath);
            }
        });
    }

    public static boolean sepia(final String srcPath, final String dstPath) {
        final boolean isSynchronous = true;
        AppLog.logd(AppLogChannel.MEDIA, "[image_processor] sepia %s %s", srcPath, dstPath);
        return process(isSynchronous, new Closure() {
            @Override
            public boolean process() {
                final SepiaFilter filter = new SepiaFilter(sApplicationContext);
                return filter.filter(srcPath, dstPath);
            }
        });
    }

    public static boolean grayscale(final String srcPath, final String dstPath) {
        final boolean isSynchronous = true;
        return process(isSynchronous, new Closure() {
            @Override
            public boolean process() {
                final GrayScaleFilter filter = new GrayScaleFilter(sApplicationContext);
                return filter.filter(srcPath, dstPath);
            }
        });
    }

    public static boolean invert(final String srcPath, final String dstPath) {
        final boolean isSynchronous = true;
        return process(isSynchronous, new Closure() {
            @Override
            public boolean process() {
                final InvertFilter filter = new InvertFilter(sApplicationContext);
                return filter.filter(srcPath, dstPath);
            }
        });
    }
}
