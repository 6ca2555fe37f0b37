package jp.dorravel.framework.maidengine.model.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class JsonModelTest {

    @Test
    public void jsonWithLineBreaksIsJson() {
        String json = "{\n  \"scenario_id\": \"ep1\"\n}";
        assertTrue(BaseJson.isJsonString(json));
        assertTrue(JsonSerializeObject.isJsonString(json));
    }

    @Test
    public void anEnglishMonthIsReadUnderAJapaneseLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            Date date = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateSerializer()).create()
                    .fromJson("\"Jan 02, 2020 10:20:30\"", Date.class);
            assertEquals(new GregorianCalendar(2020, 0, 2, 10, 20, 30).getTime(), date);
        } finally {
            Locale.setDefault(before);
        }
    }
}
