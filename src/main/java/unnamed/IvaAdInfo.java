package unnamed;

import org.json.JSONObject;

/**
 * 互动视频(IVA)广告数据.
 */
public class IvaAdInfo extends AdInfo {

    public static IvaAdInfo parse(JSONObject json) {
        IvaAdInfo info = new IvaAdInfo();
        info.read(json);
        return info;
    }
}
