/*
 * Maps each character constant to the asset path of its sample voice file, built from the voice
 * directory, a fixed file name and the ogg extension; fromString resolves a constant by its exact
 * lower-case name.
 */
package jp.dorravel.novel.jks.media;

public enum CharacterSampleVoice {
    ray,
    megumi,
    aina,
    kaori,
    serika;

    private static final String DIR = "Application/sound/voice/";
    private static final String EXTENSION = ".ogg";

    private static final String CHARACTER_RAY = "18010101132";
    private static final String CHARACTER_MEGUMI = "18020201413";
    private static final String CHARACTER_AINA = "18010301475";
    private static final String CHARACTER_KAORI = "18040401587";
    private static final String CHARACTER_SERIKA = "18050501312";

    private String getVoicePath(final String character) {
        final StringBuilder sb = new StringBuilder(DIR);
        sb.append(character).append(EXTENSION);
        return sb.toString();
    }

    /**
     * Each of the five constants has its own branch; for example, ray yields
     * Application/sound/voice/18010101132.ogg.
     */
    public String getAssetPath() {
        if (this.equals(ray)) {
            return getVoicePath(CHARACTER_RAY);
        }
        if (this.equals(megumi)) {
            return getVoicePath(CHARACTER_MEGUMI);
        }
        if (this.equals(aina)) {
            return getVoicePath(CHARACTER_AINA);
        }
        if (this.equals(kaori)) {
            return getVoicePath(CHARACTER_KAORI);
        }
        if (this.equals(serika)) {
            return getVoicePath(CHARACTER_SERIKA);
        }

        return null;
    }

    /**
     * Uses Enum.valueOf, so an unknown name throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static CharacterSampleVoice fromString(String value) {
        return valueOf(value);
    }

}
