/*
 * Base for the stored entities. It supplies a generated integer id and a creation time to every
 * table, and renders an entity as JSON. createGsonBuilder builds a Gson setup that writes only
 * @Expose fields and reads and writes dates as "yyyy-MM-dd HH:mm:ss" strings. toString uses that
 * setup for the whole subclass object. The id column also serves as the default representative key
 * for MatchEntityInterface.
 */
package jp.dorravel.lib.payment.common.db.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.dorravel.lib.payment.common.PurchaseLog;

public class JsonEntity implements MatchEntityInterface {

    public static final String KEY_ID = "id";
    public static final String KEY_CREATED_AT = "created_at";

    @Expose
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @Expose
    @DatabaseField(columnName = KEY_CREATED_AT)
    private Date createdAt;
    {
        // Every new object starts with the current time. A value later read from the database or
        // passed to setCreatedAt replaces it.
        createdAt = new Date();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }


	/*
     * Json
	 */

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static GsonBuilder createGsonBuilder() {
        // One formatter is shared by both adapters of a builder and uses the device's default time
        // zone.
        final SimpleDateFormat fmt = new SimpleDateFormat(DATE_PATTERN);
        JsonDeserializer<Date> deserializer = new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                Date d = null;
                // A null element gives a null date. An unparsable string is printed and also gives
                // null, so the rest of the object still parses.
                if (json == null || json.getAsString() == null) {
                } else {
                    try {
                        d = fmt.parse(json.getAsString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return d;
            }
        };
        JsonSerializer<Date> serializer = new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(Date src, Type typeOfT, JsonSerializationContext context) {
                String formatedDate = fmt.format(src);
                PurchaseLog.logd("formated date: " + formatedDate);
                return new JsonPrimitive(formatedDate);
            }
        };
        // Only fields marked @Expose are written or read; any field without it is skipped in both
        // directions.
        GsonBuilder builder = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Date.class, serializer)
                .registerTypeAdapter(Date.class, deserializer);
        return builder;
    }

    @Override
    public String toString() {
        Gson g = createGsonBuilder().create();
        // toJson uses the runtime class, so subclass fields such as a PaymentState's order id
        // appear as well.
        return g.toJson(this);
    }

    /*
     * implements MatchEntityInterface
	 */

    @Override
    public String getRepresentativeKey() {
        return KEY_ID;
    }

    @Override
    public Object getRepresentativeValue() {
        return getId();
    }


}
