/*
 * Holds one main-story entry parsed from JSON: scenario ID, title, story type, chapter and partner
 * name. Beyond plain accessors, it derives a grouping title by removing a trailing run of brackets
 * and digits from the title, cached until setTitle is called. It also slices two-character codes
 * out of a 12-character scenario ID.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainStoryJson extends JsonSerializeObject {

    /** シナリオID */
    @SerializedName("scenario_id")
    @Expose
    private String scenarioId;

    /** タイトル */
    @SerializedName("title")
    @Expose
    private String title;

    /** ストーリータイプ */
    @SerializedName("story_type")
    @Expose
    private String storyType;

    /** チャプター */
    @SerializedName("chapter")
    @Expose
    private String chapter;

    /** パートナー名 */
    @SerializedName("partner_name")
    @Expose
    private String partnerName;

    /**
     * Captures the shortest leading text, then allows spaces (including the full-width space),
     * then requires a tail made only of ASCII or full-width parentheses, digits or plus signs; for
     * example "Story (2)" gives "Story".
     */
    private static final Pattern GROUPING_TITLE_REGEX = Pattern.compile("^(.+?)[\\s　]*[\\(\\)（）\\d+]+$");


    public String getStoryType() {
        return storyType;
    }

    public void setStoryType(String storyType) {
        this.storyType = storyType;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getTitle() {
        return title;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    /**
     * Not exposed, so it is never serialized; null means the grouping title has not been computed
     * yet.
     */
    private String groupTitle = null;

    /**
     * When the title is null or empty, or the pattern does not match, the title itself is returned
     * and nothing is cached, so the match is tried again on the next call.
     */
    public String getGroupingTitle()  {
        if(title != null && !title.isEmpty()) {
            if(groupTitle != null) return groupTitle;

            Matcher matcher = GROUPING_TITLE_REGEX.matcher(title);
            if(matcher.find()) {
                groupTitle = matcher.group(1);
                return groupTitle;
            }
        }
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
        // Clearing the cache keeps getGroupingTitle in step with the new title.
        this.groupTitle = null;
    }

    public String getScenarioPartnerId() {
        // Only a 12-character ID yields a value, taken from characters 2–3: "AB01CDEF23GH" gives
        // "01"; null or any other length gives null.
        return scenarioId != null && scenarioId.length() == 12 ? scenarioId.substring(2,4) : null;
    }
    /**
     * Uses the same length rule with characters 8–9, so "AB01CDEF23GH" gives "23".
     */
    public String getScenarioEpisodeId() {
        return scenarioId != null && scenarioId.length() == 12 ? scenarioId.substring(8,10) : null;
    }
}
