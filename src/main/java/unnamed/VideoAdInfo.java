package unnamed;

import org.json.JSONObject;

/**
 * 视频广告数据.
 */
public class VideoAdInfo extends AdInfo {
    public String videoUrl;
    public String clickUrl;
    /** 0: 打开网页, 大于0: 下载应用 */
    public int clickMode;
    public String referer;
    public String reportId;

    public static VideoAdInfo parse(JSONObject json) {
        VideoAdInfo info = new VideoAdInfo();
        info.read(json);
        info.videoUrl = json.optString("videoUrl", null);
        info.clickUrl = json.optString("clickUrl", null);
        info.clickMode = json.optInt("clickMode");
        info.referer = json.optString("referer", null);
        info.reportId = json.optString("reportId", null);
        return info;
    }
}
