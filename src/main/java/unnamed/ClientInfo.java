package unnamed;

/**
 * 终端信息, 随push请求发送
 */
public final class ClientInfo {
    public int width;
    public int height;
    public String resolution;
    public String screenType;
    public String manufacturer;
    public String osVersion;
    public String model;
    public String channel;
    public String imei;
    public String macAddress;
}
