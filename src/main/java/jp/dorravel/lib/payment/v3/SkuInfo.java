package jp.dorravel.lib.payment.v3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.regex.Pattern;

/**
 * Represents an in-app product's listing details.
 */
public class SkuInfo {

	/**
	 * Keeps only digits and dots, for example "¥1,200" becomes "1200" and "$0.99" becomes "0.99".
	 */
	static private final Pattern PRICE_REMOVE_PATTERN  = Pattern.compile("[^0-9\\.]");

    @Expose
    private String itemType;
    @Expose
    private String originalJson;
    @Expose
    private OriginalData data;

    /**
     * Constructor.
     * @param jsonSkuDetails JSON string contains sku detailed data.
     */
    public SkuInfo(String jsonSkuDetails) {
        // Item type defaults to "inapp".
        this("inapp", jsonSkuDetails);
    }

    /**
     * Constructor.
     * @param itemType Item type.
     * @param jsonSkuDetails JSON string contains sku detailed data.
     */
    public SkuInfo(String itemType, String jsonSkuDetails) {
        this.itemType = itemType;
        originalJson  = jsonSkuDetails;
        Gson gson = createGsonBuilder().create();
        // Gson returns null for null or empty JSON. An empty OriginalData then lets getters return
        // null or 0 instead of throwing.
        data = gson.fromJson(jsonSkuDetails, OriginalData.class);
        if (data == null) {
            data = new OriginalData();
        }
    }

    /**
     * Sku of the product
     * @return
     */
    public String getSku() {
        return data.productId;
    }

    /**
     * @see getSku
     * @return
     */
    public String getProductId(){
    	return data.productId;
    }

    /**
     * Returns the price which contains a currency symbol and its amount value.
     * @return
     */
    public String getPrice() {
        return data.price;
    }

    /**
     * Returns a parsed price amount value as float.
     * @return
     */
    public float getPriceParsed() throws NumberFormatException {
    	// A missing price becomes "", and so does a price with no digits. parseFloat then throws
    	// NumberFormatException.
    	final String price  = getPrice() != null ? getPrice() : "";
    	final String parsed = PRICE_REMOVE_PATTERN.matcher(price).replaceAll("");
    	return Float.parseFloat(parsed);
    }

    /**
     * Returns the title.
     * Returns null if property didn't contains in the sku data.
     * @return
     */
    public String getTitle() {
        return data.title;
    }

    /**
     * Returns the description.
     * Returns null if property didn't contains in the sku data.
     * @return
     */
    public String getDescription() {
        return data.description;
    }

    /**
     * Returns sku's item type.
     * Returns null if property didn't contains in the sku data.
     * @return
     */
    public String getType() {
        return data.type;
    }

    /**
     * Returns the price amount value to micros unit.
     * The returning value depends on the currency code.
     * Returns 0 if property didn't contains in the sku data.
     * @return
     */
    public long getPriceAmountMicros() {
    	return data.price_amount_micros;
    }

    /**
     * Returns an ISO 4217 currency code(ex; JPY) for display the price on the developer system currency.
     * An ISO 4217 currency code is different from a currency symbol on some currencies.
     * Returns null if property didn't contains in the sku data.
     * @return
     */
    public String getPriceCurrencyCode() {
    	return data.price_currency_code;
    }

    /**
     * Returns the exposed fields of this instance as a json string.
     * @return
     */
    public String toJson(){
        Gson gson = createGsonBuilder().create();
        // Output holds itemType, originalJson (as an escaped string) and the parsed data.
        return gson.toJson(this);
    }

    /**
     * @see toJson
     * @return
     */
    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Returns a gson builder which handles only fields annotated with Expose.
     * @return
     */
    protected GsonBuilder createGsonBuilder() {
        // Fields without @Expose are ignored both when parsing and in toJson.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    /**
     * Sku detailed data parsed from the source json.
     */
    public class OriginalData {
        @Expose
        private String description;
        @Expose
        private String price;
        @Expose
        private long price_amount_micros;
        @Expose
        private String price_currency_code;
        @Expose
        private String productId;
        @Expose
        private String title;
        @Expose
        private String type;
    }
}
