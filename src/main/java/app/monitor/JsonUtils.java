/*
 * Converts between JSON and Java collections: a JSON object string becomes a map of string values,
 * and a map or string array becomes a JSONObject. Errors are logged and do not stop the
 * conversion, so callers always get a map or object back, possibly partial or empty.
 */
package app.monitor;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * Parse data from json formated string to a new map.
     *
     * @param data
     *            json formated string.
     * @return map filled with data from json, or the entries read before an error.
     */
    public static Map parseJsonMap(String data) {
        // On a JSONException the map holds the entries read so far; unparseable input gives an
        // empty map.
        final Map result = new HashMap();
        try {
            final JSONObject jsonObject = new JSONObject(data);
            final Iterator it = jsonObject.keys();
            while(it.hasNext()) {
                final String key = (String) it.next();
                // getString stores each value in its string form, so nested objects and numbers
                // end up as text.
                result.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            Log.e("j", "Error while converting from json", e);
        }
        return result;
    }

    public static JSONObject toJsonObject(final Map<?, ?> map) {
        final JSONObject jsonObject = new JSONObject();
        if(map != null) {
            for(Map.Entry<?, ?> entry : map.entrySet()) {
                try {
                    // String.valueOf turns a null key into the key "null"; a failed put is logged
                    // and the loop goes on with the remaining entries.
                    jsonObject.put(String.valueOf(entry.getKey()), entry.getValue());
                } catch (JSONException e) {
                    Log.e("j", "Error while converting to json", e);
                }
            }
        }
        return jsonObject;
    }

    public static JSONObject arrayToJson(final String[] params) {
        final JSONObject jsonObject = new JSONObject();
        if(params != null) {
            for(int i = 0; i < params.length; i++) {
                try {
                    // Array positions become keys, so {"a", "b"} yields {"0":"a","1":"b"};
                    // org.json's put removes the key for a null element, so null elements are
                    // absent.
                    jsonObject.put(String.valueOf(i), params[i]);
                } catch (JSONException e) {
                    Log.e("j", "Error while converting to json", e);
                }
            }
        }
        return jsonObject;
    }
}
