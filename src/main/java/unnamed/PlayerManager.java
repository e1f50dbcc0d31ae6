package unnamed;

import com.selnofen.abs.media.ThinkoPlayerListener;

/**
 * 播放状态: 当前的播放回调以及是否在播放.
 */
public class PlayerManager {
    public ThinkoPlayerListener callback;
    public boolean active;
}
