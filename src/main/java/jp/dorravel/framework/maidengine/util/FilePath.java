/*
 * Splits path strings by a plain text search for the last '.' or '/', with no file system access;
 * each method returns null for a null path.
 */
package jp.dorravel.framework.maidengine.util;

public class FilePath {

    /**
     * ファイル名の拡張子を取得する
     *
     * @param filePath
     * @return ファイル名の拡張子
     */
    public static String getSuffix(String filePath) {
        String suffix = null;
        if (filePath == null) {
            return suffix;
        }

        // Uses the last dot, so "img/a.tar.gz" gives "gz"; a name with no dot gives an empty
        // string rather than null.
        int index = filePath.lastIndexOf(".");
        if (index != -1) {
            suffix = filePath.substring(index + 1);
        } else {
            suffix = "";
        }

        return suffix;
    }

    /**
     * ファイル名の拡張子を取り除く
     *
     * @param filePath
     * @return 拡張子を取り除いたファイル名
     */
    public static String cutSuffix(String filePath) {
        String cutPath = null;
        if (filePath == null) {
            return cutPath;
        }

        // Cuts at the same last dot, so "img/a.tar.gz" becomes "img/a.tar"; a path with no dot
        // comes back unchanged.
        int index = filePath.lastIndexOf(".");
        if (index != -1) {
            cutPath = filePath.substring(0, index);
        } else {
            cutPath = filePath;
        }

        return cutPath;
    }

    /**
     * ファイルのディレクトリ部分のパスを取得します
     *
     * @param filePath
     * @return ディレクトリ部分のパス
     */
    public static String getDirectory(String filePath) {
        String dir = null;
        if (filePath == null) {
            return dir;
        }

        // Drops everything from the last slash onward: "img/bg/a.png" gives "img/bg", "/a.png"
        // gives an empty string, and a bare name with no slash is returned whole.
        int index = filePath.lastIndexOf("/");
        if (index != -1) {
            dir = filePath.substring(0, index);
        } else {
            dir = filePath;
        }

        return dir;
    }

}
