package unnamed;

import org.json.JSONObject;

/**
 * 广告数据: 广告控制页showAds返回的一条广告.
 */
public class AdInfo {
    public static final String KEY_TYPE = "type";
    public static final String TYPE_PRE_VIDEO = "pre_video";
    public static final String TYPE_PRE_VIDEO_ALT = "video";
    public static final String TYPE_PRE_IMAGE = "pre_image";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_IMAGE_ALT = "img";
    public static final String TYPE_BANNER = "banner";
    public static final String TYPE_IVA = "iva";
    public static final String TYPE_WORD = "word";

    public String type;
    public String id;
    public String sourceId;
    public String url;
    /** 展示秒数: -1 不自动关闭, 0 默认时长 */
    public int showDuration;
    public int countdownSeconds;
    public int skipDelay;
    public String title;
    public String description;
    /** 0: 点击详情按钮, 其他: 点击整个画面 */
    public int clickAction;

    public static AdInfo parse(JSONObject json) {
        AdInfo info = new AdInfo();
        info.read(json);
        return info;
    }

    protected final void read(JSONObject json) {
        type = json.optString(KEY_TYPE);
        id = json.optString("id", null);
        sourceId = json.optString("sourceId", null);
        url = json.optString("url", null);
        showDuration = json.optInt("showDuration");
        countdownSeconds = json.optInt("countdownSeconds");
        skipDelay = json.optInt("skipDelay");
        title = json.optString("title", null);
        description = json.optString("description", null);
        clickAction = json.optInt("clickAction");
    }
}
