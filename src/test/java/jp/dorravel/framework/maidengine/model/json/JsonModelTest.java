package jp.dorravel.framework.maidengine.model.json;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonModelTest {

    @Test
    public void jsonWithLineBreaksIsJson() {
        String json = "{\n  \"scenario_id\": \"ep1\"\n}";
        assertTrue(BaseJson.isJsonString(json));
        assertTrue(JsonSerializeObject.isJsonString(json));
    }
}
