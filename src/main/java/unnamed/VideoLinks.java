package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个频道的视频链接.
 */
public final class VideoLinks {
    public List<StreamUrl> links = new ArrayList<StreamUrl>();
}
