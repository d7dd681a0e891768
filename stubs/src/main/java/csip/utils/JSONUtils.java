/*
 * Stand-in for the CSIP client library's csip.utils.JSONUtils, which no package registry serves.
 * Only the member this project calls is here.
 */
package csip.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONUtils {

    /** The entries of a CSIP parameter or result array, by their "name". */
    public static Map<String, JSONObject> preprocess(JSONArray array) throws JSONException {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            map.put(entry.getString("name"), entry);
        }
        return map;
    }
}
