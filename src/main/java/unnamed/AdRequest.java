package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 发给广告控制页的广告请求.
 */
public class AdRequest {
    public String pageName;
    public String channelId;
    public String sourceId;
    public ArrayList<String> positions = new ArrayList<String>();

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("pageName", pageName);
            json.put("channelId", channelId);
            json.put("sourceId", sourceId);
            json.put("positions", new JSONArray(positions));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
