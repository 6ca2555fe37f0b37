/*
 * Static helpers over the app's cache directory, its bundled assets and a private
 * SharedPreferences file named "storage". Byte and bitmap writers resolve paths relative to the
 * cache dir and create parent folders first, while the readers return null on failure. A stored
 * integer static-resource version decides when cache entries whose names lack "json" are wiped,
 * and when a pre-installed zip asset is copied into the cache and extracted. Extraction checks
 * every entry's canonical path against the destination before writing anything. The sequential and
 * parallel unzippers do the work on AsyncTask background threads and report back on the main
 * thread through a Runnable or CallbackWithResult.
 */
package jp.dorravel.framework.maidengine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;
import jp.dorravel.framework.maidengine.util.log.LogChannel;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * ローカルストレージアクセス
 * キャッシュ操作
 */
@LogChannel(channel = AppLogChannel.IO)
public class Storage {

  /**
   * 20 * 1024 * 1024 = 20,971,520 bytes, a size in the same unit that hasEnoughCacheSpace compares
   * against.
   */
  public static final long THRESH_ENOUGTH_CACHE_SIZE = 20 * 1024 * 1024;
  public static final String SHARED_PREFERENCE_NAME = "storage";
  /**
   * Key of the stored static resource version; when absent it reads as 0, which
   * isEmptyStaticCacheVersion treats as never set.
   */
  public static final String KEY_STATIC_RESOURCE_VERSION = "static.version.int";

  /**
   * Private constructor: every member is static, so the class is not instantiated from outside.
   */
  private Storage() {
  }


  /**
   * Encodes the bitmap at quality 100 into a file under the cache dir. The result is compress's
   * own return value, and it is false when the file cannot be opened or an IO error occurs.
   */
  public static boolean saveLocalCache(Context context, String filepath, Bitmap bitmap, Bitmap.CompressFormat bitmapType) {
    boolean isSuccess = false;
    File newFile = new File(context.getCacheDir(), filepath);  // application cache
    // The parent folder is created first so a nested path like "img/a/b.png" can be opened. A
    // failed mkdirs is not checked here and shows up as the FileNotFoundException below.
    String dirPath = FilePath.getDirectory(newFile.getPath());
    File dirFile = new File(dirPath);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }

    FileOutputStream saveFileStream; // create save stream
    try {
      saveFileStream = new FileOutputStream(newFile);
      boolean isCompressed = bitmap.compress(bitmapType, 100, saveFileStream); // save!!
      saveFileStream.close();
      isSuccess = isCompressed;
    } catch (FileNotFoundException e) {
      AppLog.e(Storage.class, "[storage] error save file not found : " + e);
    } catch (IOException e) {
      AppLog.e(Storage.class, "[storage] error save io  : " + e);
    }
    return isSuccess;
  }

  /**
   * save file to local cache.
   */
  public static boolean saveLocalCache(Context context, String filepath, byte[] bytes) {
    // Success is set only after write and close both return, so a partial write reports false.
    boolean isSuccess = false;
    File newFile = new File(context.getCacheDir(), filepath);  // application cache
    String dirPath = FilePath.getDirectory(newFile.getPath());
    File dirFile = new File(dirPath);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }

    // Starts as null so the IOException branch can close a stream whose write failed; if the
    // constructor itself failed, the stream stays null and closeQuietly skips it.
    FileOutputStream saveFileStream = null; // create save stream
    try {
      saveFileStream = new FileOutputStream(newFile);
      saveFileStream.write(bytes);
      saveFileStream.close();
      isSuccess = true;
    } catch (FileNotFoundException e) {
      AppLog.e(Storage.class,"[storage] error save file not found : " + e);
    } catch (IOException e) {
      AppLog.e(Storage.class, "[storage] error save io  : " + e);
      closeQuietly(saveFileStream);
    }
    return isSuccess;
  }

  /**
   * Reads a whole cache file into memory, returning null when it is missing or a read fails.
   */
  public static byte[] loadLocalCache(Context context, String filepath) {
    byte[] returnBytes = null;
    File newFile = new File(context.getCacheDir(), filepath);

    FileInputStream loadFile = null; // create load stream
    try {
      // open and read file
      loadFile = new FileInputStream(newFile);
      // The array is sized from available() and filled by a single read call.
      returnBytes = new byte[loadFile.available()];
      loadFile.read(returnBytes);
      loadFile.close();
    } catch (FileNotFoundException e) {
      Log.e("Load", "error load file not found : " + e);
    } catch (IOException e) {
      Log.e("Load", "error load file io : " + e);
      closeQuietly(loadFile);
    }
    return returnBytes;
  }

  /**
   * Returns null both for a missing file and for a failed read, since loadLocalCache gives null in
   * both cases. UTF-8 is a charset every Java platform supports, so the catch is not expected to
   * run.
   */
  public static String slurpLocalCache(Context context, String filepath) {
    byte[] bytes = loadLocalCache(context, filepath);
    String str = null;
    try {
      str = bytes == null ? null : new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return str;
  }

  public static boolean spitLocalCache(Context context, String filepath, String data) {
    // getBytes() uses the platform default charset, which is UTF-8 on Android, so text written
    // here reads back through slurpLocalCache. A null data value throws NullPointerException.
    return saveLocalCache(context, filepath, data.getBytes());
  }

  public static boolean hasLocalCache(Context context, String filepath) {
    File newFile = new File(context.getCacheDir(), filepath);
    // Only existence is tested, so a directory at that path also counts as a cache entry.
    return newFile.exists();
  }

  /**
   * キャッシュをすべて削除する
   * これはよくない。メタデータ以外を削除することを検討すべき
   */
  public static void clearCache(Context context) {
    AppLog.e(Storage.class, "[storage] clear cache : ", context.getCacheDir());
    File cacheDirFile = context.getCacheDir();
    // Only the directory's contents are removed; the cache dir itself is kept.
    if (cacheDirFile != null && cacheDirFile.isDirectory())
      clearSubCacheFiles(cacheDirFile);
  }

  /**
   * 静的リソース（画像など）のキャッシュをすべて削除する
   */
  public static void clearCacheResource(Context context) {
    AppLog.e(Storage.class, "[storage] clear cache resource");
    File cacheDirFile = context.getCacheDir();
    if (cacheDirFile != null && cacheDirFile.isDirectory()) {
      // under json means static metadata, so can not remove
      for (File file : cacheDirFile.listFiles(new FilenameFilter(){
        @Override
        public boolean accept(File dir, String name) {
          return !name.contains("json");
        }
      })) {
        if (file.isDirectory()) {
          // clearSubCacheFiles empties this folder but leaves the folder itself in place.
          clearSubCacheFiles(file);
        } else {
          file.delete();
        }
      }
    }
  }

  /**
   * 渡されたディレクトリ配下のファイル、ディレクトリをすべて削除する
   */
  private static void clearSubCacheFiles(File directory) {
    // Recurses depth first, so each subfolder is emptied before its own delete call; File.delete
    // fails on a non-empty directory. The directory passed in is never deleted itself, only its
    // contents.
    if(directory != null && !directory.isFile()){
      for (final File cachefile: directory.listFiles()) {
        if(cachefile.isFile()) {
          if(cachefile.exists()) {
            AppLog.e(Storage.class, "[storage] removed %s", cachefile.getPath());
            cachefile.delete();
          }
        }else{
          clearSubCacheFiles(cachefile); // recursive
          cachefile.delete();
        }
      }
    }
  }

  public static int getStaticCacheVersion(Context context) {
    // Returns 0 until setStaticCacheVersion has stored a value.
    return prefs(context).getInt(KEY_STATIC_RESOURCE_VERSION, 0);
  }

  public static boolean isEmptyStaticCacheVersion(Context context) {
    return getStaticCacheVersion(context) <= 0;
  }

  public static void setStaticCacheVersion(Context context, int version) {
    // commit writes synchronously, so the new version is on disk before this returns and before
    // any later read.
    prefs(context).edit().putInt(KEY_STATIC_RESOURCE_VERSION, version).commit();
  }

  public static void updateCacheWithClean(Context context, int version) {
    // Only a strictly higher version cleans the cache. With 3 stored, version 4 clears resources
    // and stores 4, while 3 or 2 does nothing. A first call with 0 stored and version 1 also
    // clears.
    if (version > getStaticCacheVersion(context)) {
      clearCacheResource(context);
      setStaticCacheVersion(context, version);
    }
  }

  public static boolean hasEnoughCacheSpace(Context c, long sizeByte) {
    long availableCacheSize = getAvailableCacheSize(c);
    // True when free bytes are at least sizeByte, e.g. 25,000,000 free against the 20,971,520
    // threshold gives true.
    return availableCacheSize != -1 && availableCacheSize >= sizeByte;
  }

  public static long getAvailableCacheSize(Context c) {
    return getAvailableFileSize(c.getCacheDir());
  }

  private static long getAvailableFileSize(File path) {
    StatFs statFs = new StatFs(path.getPath());
    long blockSize;
    long availableBlocks;
    // API 18 and up reads the byte count directly. Older levels multiply two int values after
    // widening them to long, so 4096 × 1,000,000 = 4,096,000,000 does not overflow int.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
      return statFs.getAvailableBytes();
    }
    blockSize = statFs.getBlockSize();
    availableBlocks = statFs.getAvailableBlocks();
    return blockSize * availableBlocks;
  }

  public static long getTotalCacheSize(Context c) {
    return getFileSize(c.getCacheDir());
  }

  /**
   * Recursive sum of file lengths; a folder adds only its files' lengths, and null counts as 0.
   */
  private static long getFileSize(File file) {
    long size = 0;
    if (file == null){
      size = 0;
    }else if (file.isDirectory()){
      long dirSize = 0;
      for (File subFile : file.listFiles()){
        dirSize += getFileSize(subFile);
      }
      size = dirSize;
    }else{
      size = file.length();
    }
    return size;
  }

  /**
   * read file from local asset.
   */
  public static byte[] loadApplicationResource(Context context, String filepath) {
    // Reads an APK asset by its path relative to the assets folder, and returns null when it is
    // missing or unreadable.
    AssetManager assetManager = context.getResources().getAssets();
    byte[] fileByteData = null;
    InputStream in = null;
    try {
      in = assetManager.open(filepath);
      // As with cache reads, the buffer is sized from available() and filled by one read call.
      fileByteData = new byte[in.available()];
      in.read(fileByteData);
      in.close();
    } catch (FileNotFoundException e) {
      AppLog.e(Storage.class, "[storage] error load assets file not found " + e);
    } catch (IOException e) {
      AppLog.e(Storage.class, "[storage] error load assets file IO " + e);
      closeQuietly(in);
    }
    return fileByteData;
  }

  /**
   * リソース存在チェック
   */
  public static boolean hasApplicationResource(Context context, String filepath) {
    // Probes the asset by opening and closing it; absence is logged at error level and returns
    // false.
    AssetManager assetManager = context.getResources().getAssets();
    boolean hasFile = false;

    try {
      InputStream in = assetManager.open(filepath);
      in.close();
      hasFile = true;
    } catch (FileNotFoundException e) {
      AppLog.e(Storage.class, "[storage] file not found " + e);
    } catch (IOException e) {
      AppLog.e(Storage.class, "[storage] !! IOException to check file : " + e);
    }

    return hasFile;
  }

  public static boolean isZipFile(String filePath) {
    // The suffix test is case-sensitive: "a.ZIP" gives false.
    return filePath != null && filePath.endsWith(".zip");
  }

  public static String getUnzipFilePath(final String filepath) {
    if (filepath==null) {
      return null;
    } else {
      // Strips one trailing ".zip": "pack/a.zip" gives "pack/a", "a.zip.bak" is returned unchanged
      // because its last ".zip" is not at the end, and null gives null.
      final int dotPosition = filepath.lastIndexOf(".zip");
      // length() - 4 is where a trailing ".zip" of four characters must start.
      if (dotPosition >= 0 && dotPosition == filepath.length() - 4) {
        return filepath.substring(0, dotPosition);
      } else {
        return filepath;
      }
    }
  }

  /**
   * Returns false when zip4j reports an error or an entry would land outside destDirPath. The pass
   * phrase is applied only to encrypted archives.
   */
  public static boolean unzipFile(String inputZipFile, String destDirPath, String passPhrase) {
    File file = new File(inputZipFile);
    if (!file.exists()) {
      AppLog.e(Storage.class, "[storage] unexist zipfile %s", inputZipFile);
      // A missing archive throws, while a failed extraction is logged and returns false.
      throw new IllegalStateException("[storage] unexist zipfile " + inputZipFile);
    }

    ZipFile zipFile;
    try {
      zipFile = new ZipFile(inputZipFile);
      if (zipFile.isEncrypted()) {
        zipFile.setPassword(passPhrase);
      }
      File destDir = new File(destDirPath);
      // Every header is checked before extractAll, so one bad entry aborts the whole archive with
      // nothing extracted. With destination /cache, entry "a/b.png" passes and "../x" (resolving
      // to /x) fails. The ZipException thrown here is caught below and turns into false.
      for (Object header : zipFile.getFileHeaders()) {
        String entryName = ((FileHeader) header).getFileName();
        if (!isInsideDirectory(destDir, entryName)) {
          throw new ZipException("[storage] zip entry outside of destination: " + entryName);
        }
      }
      zipFile.extractAll(destDirPath);
    } catch (ZipException e) {
      AppLog.e(Storage.class, "[storage] unzip failed %s", inputZipFile);
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /** Closes a stream left open by a failed read or write; a null stream or a failing close is ignored. */
  private static void closeQuietly(Closeable stream) {
    try {
      if (stream != null) stream.close();
    } catch (IOException ignored) {
    }
  }

  private static boolean isInsideDirectory(File baseDir, String entryName) {
    try {
      // Canonical paths resolve ".." and symlinks, so the comparison is made on real locations.
      String basePath = baseDir.getCanonicalPath();
      String entryPath = new File(baseDir, entryName).getCanonicalPath();
      // The separator is appended so a sibling like "/cache2" is not taken as inside "/cache". An
      // IOException while resolving counts as outside.
      return entryPath.equals(basePath) || entryPath.startsWith(basePath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /*
   * 呼び出しが重すぎるので呼び出し先でバックグランド処理すること
   */
  public static boolean createZipFile(File targetFileOrDirectory,
                                      File destZipFileName,
                                      String passPhrase) {
    // Initiate Zip Parameters which define various properties such
    // as compression method, etc.
    if (targetFileOrDirectory == null || !targetFileOrDirectory.exists()) {
      // A null or missing source throws instead of returning false.
      throw new IllegalStateException("[storage] un-exist zip file : " + targetFileOrDirectory);
    }
    try {
      ZipFile zipFile = new ZipFile(destZipFileName.getPath());
      ZipParameters parameters = new ZipParameters();

      // Without a pass phrase the archive is written unencrypted; with one, by standard zip
      // encryption (method 0).
      if (passPhrase != null) {
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(passPhrase);
      }
      // Set compression method to deflate compression
      parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);

      // Set the compression level
      parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FAST);

      // Add the directory with its contents, or the file, to the zip file
      if (targetFileOrDirectory.isDirectory()) {
        // A directory is added with its contents; a plain file is added on its own.
        zipFile.addFolder(targetFileOrDirectory, parameters);
      } else {
        zipFile.addFile(targetFileOrDirectory, parameters);
      }

      return true;
    } catch (ZipException e) {
      e.printStackTrace();
      // Any zip4j error while adding returns false.
      return false;
    }
  }

  public static boolean unzipCacheFile(Context context, String cacheRelativeZipFilePath, String passPhrase) {
    // The archive is extracted beside itself: "res/a/pack.zip" expands into cache/res/a/. With no
    // "/", lastIndexOf is -1, substring(0, 0) is empty, and it expands into the cache root.
    final String zippath = new File(context.getCacheDir(), cacheRelativeZipFilePath).getPath();
    final String expandDirPath = new File(
        context.getCacheDir(),
        cacheRelativeZipFilePath.substring(0, cacheRelativeZipFilePath.lastIndexOf("/") + 1)
    ).getPath();

    // A missing zip makes unzipFile throw IllegalStateException, which propagates from here.
    boolean isSuccess = unzipFile(zippath, expandDirPath, passPhrase);
    AppLog.d(Storage.class, "[storage] unzipped %s -(%s)-> %s ", zippath, passPhrase, expandDirPath);
    return isSuccess;
  }


  /**
   * Unzips the listed cache zips one after another, in list order, on one background task.
   * Individual results are not reported, and finishListener runs on the main thread once all are
   * done.
   */
  public static void unzipCacheFileSequence(
      final Context context,
      final List<String> zipFileList,
      final String zipPassPhrase,
      final Runnable finishListener
  ) {
    AppLog.d(Storage.class, "[storage] unzipCacheFileSequence");
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(final Void... voids) {
        for (String zipFileName : zipFileList) {
          Storage.unzipCacheFile(context, zipFileName, zipPassPhrase);
        }
        return null;
      }

      @Override
      protected void onPostExecute(final Void aVoid) {
        AppLog.stopClock("unzip.sequence");
        finishListener.run();
      }
    }.execute();
    // When called on the main thread, onPostExecute cannot run before this method returns, so the
    // clock starts before stopClock.
    AppLog.startClock("unzip.sequence");
  }

  /**
   * Number of unzips launched together in one batch by the parallel executor.
   */
  private static final int UNZIP_MAX_THREAD_POOL_SIZE = 10;

  public static boolean unzipCacheFileParallel(
      final Context context,
      final List<String> zipFileList,
      final String zipPassPhrase,
      final Storage.CallbackWithResult finishListener
  ) {
    AppLog.d(Storage.class, "[storage] unzipCacheFileParallel");

    AppLog.startClock("unzip.parallel");
    // An empty or null list reports true to the listener synchronously, without starting any task.
    if (zipFileList == null || zipFileList.isEmpty()) {
      finishListener.onFinish(true);
      return true;
    }

    try {
      new UnzipParallelExecutor(
          context, zipPassPhrase, zipFileList, finishListener
      ).exec();
    } catch (Exception e) {
      AppLog.e(Storage.class, "[storage] unzip failure with exception.");

      // 例外になったときのみきれいな処理が考えにくいので考え中
      // TODO 対応考える
      e.printStackTrace();
      // Returns false only when starting the executor threw; unzip results arrive later through
      // finishListener.
      return false;
    }

    return true;
  }

  /**
   * Runs unzips in batches of UNZIP_MAX_THREAD_POOL_SIZE. totalCount counts finished tasks and
   * isAllSuccess ANDs their results, both updated in next from onPostExecute on the main thread.
   */
  private static class UnzipParallelExecutor {

    private List<String> mZipFileList;
    private Context mContext;
    private String mZipFilePassword;
    private CallbackWithResult mFinishListener;
    private int totalCount = 0;
    private boolean isAllSuccess = true;


    public UnzipParallelExecutor(
        final Context context,
        final String zipFilePassword,
        final List<String> zipFileList,
        final CallbackWithResult finishListener
    ) {
      mZipFileList = zipFileList;
      mContext = context;
      mZipFilePassword = zipFilePassword;
      mFinishListener = finishListener;
    }

    public void exec() {
      AppLog.startClock("unzip.parallel");
      execWithLimit(0, UNZIP_MAX_THREAD_POOL_SIZE);
    }

    private void execWithLimit(final int from, final int limit) {
      // to is the next multiple of limit above from: with limit 10, from 0 gives 10, from 10 gives
      // 20 and from 13 gives 20.
      int to = limit * ((from / limit) + 1);

      for (int i = from; i < to; i++) {
        // The last batch is shorter: with 23 files, the third batch runs indices 20 to 22.
        if (i >= mZipFileList.size()) {
          break;
        }

        final String zipFileName = mZipFileList.get(i);
        // A zip missing from the cache reports false to the listener and stops launching the rest
        // of this batch. Tasks already launched still finish and call next.
        if (!Storage.hasLocalCache(mContext, zipFileName)) {
          mFinishListener.onFinish(false);
          break;
        }

        // THREAD_POOL_EXECUTOR runs the batch concurrently; plain execute() would run them one by
        // one on AsyncTask's serial executor.
        new AsyncTask<Void, Void, Boolean>() {
          @Override
          protected Boolean doInBackground(final Void... voids) {
            return Storage.unzipCacheFile(mContext, zipFileName, mZipFilePassword);
          }

          @Override
          protected void onPostExecute(final Boolean isSuccess) {
            next(limit, isSuccess);
          }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }

    /**
     * Called once per finished task, with the batch size and that task's result.
     */
    private void next(final int limit, final boolean isSuccess) {
      synchronized (this) {
        AppLog.d(Storage.class, "[storage] unzipped %d", totalCount);
        totalCount++;
        isAllSuccess = isAllSuccess && isSuccess;
      }

      // 終了処理
      if (totalCount >= mZipFileList.size()) {
        AppLog.stopClock("unzip.parallel");
        mFinishListener.onFinish(isAllSuccess);
        return;
      }

      // UNZIP_MAX_THREAD_POOL_SIZEの数の倍数ごとに実行
      if (totalCount % limit == 0){
        execWithLimit(totalCount, limit);
      }
    }
  }

  public static boolean isExistAsset(Context context, String assetPath) {
    try {
      // Same open-and-close probe as hasApplicationResource, but absence is logged at debug level.
      context.getAssets().open(assetPath).close();
      return true;
    } catch (FileNotFoundException e) {
      AppLog.d(Storage.class, "[storage] isExistAsset false: %s", assetPath);
      return false;
    } catch (IOException e) {
      AppLog.d(Storage.class, "[storage] isExistAsset false: %s", assetPath);
      return false;
    }
  }


  /**
   * Streams the asset to dest in 10 KiB chunks, creating parent folders and overwriting any
   * existing file. IO errors propagate to the caller.
   */
  public static void copyAsset2File(Context context, String assetPath, File dest) throws IOException {
    InputStream is = context.getAssets().open(assetPath);
    if (!dest.getParentFile().exists()) {
      dest.getParentFile().mkdirs();
    }
    FileOutputStream fos = new FileOutputStream(dest);
    int length;
    byte[] buffer = new byte[10 * 1024];
    try {
      // read returns -1 at end of stream; a zero-length read writes nothing and the loop
      // continues.
      while ((length = is.read(buffer)) >= 0) {
        fos.write(buffer, 0, length);
      }
    } finally {
      // Both streams are closed on success or failure of the copy loop.
      fos.close();
      is.close();
    }
  }

  public static void expandPreInstallResourceZipPack(
      final Context context,
      final String storyResourceZipPath,
      final String zipPassword,
      final int staticCacheVersion,
      final CallbackWithResult uiThreadCallback
  ) {
    // With no version stored yet, the given one is stored first so the comparison below passes.
    // With 0 stored and 5 given, 5 is stored and expanded. With 7 stored and 5 given, a warning is
    // logged and the callback gets false synchronously. Equal versions expand again.
    if (isEmptyStaticCacheVersion(context)) {
      setStaticCacheVersion(context, staticCacheVersion);
    }
    if (staticCacheVersion >= getStaticCacheVersion(context)) {
      expandPreInstallResourceZipPackWithoutVersionCheck(
          context, storyResourceZipPath, zipPassword, uiThreadCallback
      );
    } else {
      AppLog.logw(AppLogChannel.IO,
          "[storage] pre-install resource ignored cause static version is low %d < %d",
          staticCacheVersion,
          getStaticCacheVersion(context)
      );
      uiThreadCallback.onFinish(false);
    }
  }

  /**
   * Copies the zip asset to the same relative path under the cache, then extracts into the cache
   * root rather than the zip's own folder. The copied zip is left in the cache. The result is
   * delivered on the main thread.
   */
  public static void expandPreInstallResourceZipPackWithoutVersionCheck(
      final Context context,
      final String storyResourceZipPath,
      final String zipPassword,
      final CallbackWithResult uiThreadCallback
  ) {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(final Void... params) {
        try {
          File cacheTmpFile = new File(context.getCacheDir(), storyResourceZipPath);
          File cacheExpandDir = context.getCacheDir();

          copyAsset2File(context, storyResourceZipPath, cacheTmpFile);
          // Extraction follows the copy, since unzipFile needs the zip file on disk.
          return unzipFile(cacheTmpFile.getPath(), cacheExpandDir.getPath(), zipPassword);
        } catch (IOException e) {
          AppLog.e(Storage.class, "[storage] pre-install resource injection failure %s", storyResourceZipPath);
          e.printStackTrace();
          return false;
        }
      }

      @Override
      protected void onPostExecute(final Boolean success) {
        uiThreadCallback.onFinish(success);
      }
    }.execute();
  }

  /**
   * Receives the overall result of an unzip or expansion; the AsyncTask paths call it on the main
   * thread.
   */
  public interface CallbackWithResult {
    void onFinish(boolean isSuccess);
  }



  public static SharedPreferences prefs(Context context) {
    // Every version read and write goes through this private "storage" preferences file.
    return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
  }
}
