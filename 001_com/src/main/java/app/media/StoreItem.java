package app.media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored value with its key and the name of the store it belongs to.
 */
public class StoreItem {
    private final String name;
    private final String key;
    private final String value;

    public StoreItem(String name, String key, String value) {
        this.name = name;
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The store name is left out of the JSON; only key and value go in.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("value", value);
        } catch (JSONException e) {
            // With a String value, only a null key makes put throw here.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return name + "/" + key + "=" + value;
    }
}
