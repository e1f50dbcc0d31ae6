package unnamed;

import org.json.JSONObject;

/**
 * 开屏广告数据.
 */
public class StartingAdData extends AdInfo {
    public String imageUrl;
    public String downloadUrl;
    /** "1": 显示"点击跳过", 其他: 倒计时 */
    public String durationText;
    /** 倒计时秒数 */
    public int duration;

    public static StartingAdData parse(JSONObject json) {
        StartingAdData data = new StartingAdData();
        data.read(json);
        data.imageUrl = json.optString("imageUrl", null);
        data.downloadUrl = json.optString("downloadUrl", null);
        data.durationText = json.optString("durationText", null);
        data.duration = json.optInt("duration");
        return data;
    }
}
