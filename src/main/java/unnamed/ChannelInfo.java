package unnamed;

import com.selnofen.types.DChannel;

/**
 * 频道信息: 播放和广告请求用到的字段.
 */
public final class ChannelInfo extends DChannel {
    public int type;
    public int channelId;
    public int sourceId;
    // 正在播放的链接
    public String url;
    // 本次播放的标识
    public String flag;
    public boolean fromWeb;
}
