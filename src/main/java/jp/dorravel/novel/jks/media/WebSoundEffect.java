/*
 * Maps each web sound effect name to an ogg file under the sound effect asset directory, so a name
 * such as btn_click resolves to Application/sound/se/se-system-button.ogg.
 */
package jp.dorravel.novel.jks.media;

public enum WebSoundEffect {
    btn_click,
    btn_close,
    gachaget,
    bonus;

    private static final String DIR = "Application/sound/se/";
    private static final String EXTENSION = ".ogg";

    private static final String BTN_CLICK = "se-system-button";
    private static final String BTN_CLOSE = "se-system-close";
    private static final String GACHAGET = "se-system-gachaget";
    private static final String BONUS = "se-system-bonus";

    public String getAssetPath() {
        if (this.equals(btn_click)) {
            return DIR + BTN_CLICK + EXTENSION;
        } else if (this.equals(btn_close)) {
            return DIR + BTN_CLOSE + EXTENSION;
        } else if (this.equals(gachaget)) {
            return DIR + GACHAGET + EXTENSION;
        } else if (this.equals(bonus)) {
            return DIR + BONUS + EXTENSION;
        } else {
            return null;
        }
    }

    /**
     * Looks up by exact constant name through valueOf, so names such as BTN_CLICK or unknown
     * strings throw IllegalArgumentException, and null throws NullPointerException.
     */
    public static WebSoundEffect fromString(String value) {
        return valueOf(value);
    }

}
