/*
 * Holds a single background music track, main, whose getAssetPath returns
 * Application/sound/bgm/splash/15_01.ogg; fromString looks up the constant by name and throws for
 * any other name.
 */
package jp.dorravel.novel.jks.media;

public enum WebBackgroundMusic {
    main;

    private static final String DIR = "Application/sound/bgm/splash/";
    private static final String EXTENSION = ".ogg";

    private static final String BGM_MAIN = "15_01";

    public String getAssetPath() {
        if (this.equals(main)) {
            final StringBuilder sb = new StringBuilder(DIR);
            sb.append(BGM_MAIN).append(EXTENSION);
            return sb.toString();
        }
        return null;
    }

    public static WebBackgroundMusic fromString(String value) {
        return valueOf(value);
    }

}
