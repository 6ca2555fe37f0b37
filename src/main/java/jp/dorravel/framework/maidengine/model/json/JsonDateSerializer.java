/*
 * Converts Date values to and from JSON text. Reading tries each pattern in order, the two
 * built-in ones first and then any added through addFormat, and returns the first successful
 * parse; writing always uses the first built-in pattern. It is registered for Date on a
 * GsonBuilder, as AuthInfo does.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * JSON Date型の自動読み込み／書き込み
 * Note:
 * Gson .registerTypeAdapter(Date.class, new JsonDateSerializer().addFormat(DATE_FORMAT)) .create();
 * GsonBuilder .setDateFormat(DATE_FORMAT)
 */
public class JsonDateSerializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

    private static final String[] DATE_FORMATS = new String[] {
            "yyyy-MM-dd HH:mm:ss",
            "MMM dd, yyyy HH:mm:ss"
    };

    /**
     * Kept per instance, so formats added to one serializer do not affect another; a duplicate is
     * allowed and is simply tried a second time.
     */
    private List<String> mDateFormat = new ArrayList<String>();

    public JsonDateSerializer() {
        mDateFormat.addAll(Arrays.asList(DATE_FORMATS));
    }

    /**
     * Returns this so the call can be chained inside registerTypeAdapter.
     */
    public JsonDateSerializer addFormat(String format) {
        mDateFormat.add(format);
        return this;
    }

    @Override
    public Date deserialize(JsonElement jsonElement, Type typeof, JsonDeserializationContext context)
            throws JsonParseException {
        // Each attempt builds a new SimpleDateFormat in Locale.US; a failed parse prints its trace
        // and moves on, so text in the month-name form fails the first pattern and is parsed by
        // the second.
        for(String format : mDateFormat) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                return dateFormat.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Reached only when every pattern has failed; the message lists all the formats that were
        // tried.
        throw new JsonParseException("unable to parse json date : " + jsonElement.getAsString() + ". Support format : " + mDateFormat.toString());
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Uses the default locale and time zone, while deserialize fixes Locale.US.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[0]);
        return new JsonPrimitive(format.format(src));
    }
}
