package unnamed;

import android.content.Context;

/**
 * 缓存目录的管理者: 释放环境时据其上下文清理广告和频道缓存.
 */
public class CacheManager {
    public Context context;

    public CacheManager(Context context) {
        this.context = context;
    }
}
