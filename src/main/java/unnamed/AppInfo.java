package unnamed;

/**
 * 应用信息, 随push请求发送
 */
public final class AppInfo {
    public int type;
    public String versionName;
    public String packageName;
}
