package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * push连接: 在自己的线程中按requestInterval(毫秒)轮询push服务器, 把收到的消息交给listeners.
 */
public final class PushClient {

    /** push消息 */
    public static final class Message {
        public String message;
        public long endTime;
        public StreamInfo streamInfo;
    }

    public interface Listener {
        void onPushMessage(Message message);
    }

    public static final class ListenerList extends CopyOnWriteArrayList<Listener> {
    }

    public ListenerList listeners;
    public String userAgent;
    public String appKey;
    /** 轮询间隔, 毫秒 */
    public volatile int requestInterval = 10 * 60000;

    private final String url;
    private final AppInfo appInfo;
    private final ClientInfo clientInfo;
    private int userId = -1;
    private volatile Thread pollThread;

    public PushClient(String url, AppInfo appInfo, ClientInfo clientInfo) {
        this.url = url;
        this.appInfo = appInfo;
        this.clientInfo = clientInfo;
    }

    public final void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * 开始轮询, 已在轮询时不做什么
     */
    public final synchronized void connect() {
        if (pollThread != null) {
            return;
        }
        pollThread = new Thread("PushClient") {
            @Override
            public void run() {
                while (pollThread == this) {
                    try {
                        List<Message> messages = request();
                        for (Message message : messages) {
                            if (pollThread == this && listeners != null) {
                                for (Listener listener : listeners) {
                                    listener.onPushMessage(message);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.debug("PushClient", "poll failed: " + e);
                    }
                    long start = System.currentTimeMillis();
                    while (pollThread == this && System.currentTimeMillis() - start < requestInterval) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        };
        pollThread.start();
    }

    /**
     * 停止轮询
     */
    public final synchronized void disconnect() {
        pollThread = null;
    }

    private List<Message> request() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", appInfo.type);
        params.put("version_name", appInfo.versionName);
        params.put("package_name", appInfo.packageName);
        params.put("width", clientInfo.width);
        params.put("height", clientInfo.height);
        params.put("resolution", clientInfo.resolution);
        params.put("screen_type", clientInfo.screenType);
        params.put("manufacturer", clientInfo.manufacturer);
        params.put("os_version", clientInfo.osVersion);
        params.put("model", clientInfo.model);
        params.put("channel", clientInfo.channel);
        params.put("imei", clientInfo.imei);
        params.put("mac", clientInfo.macAddress);
        params.put("app_key", appKey);
        params.put("user_id", userId);
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "?"
                + DeviceInfo.formatParams(params)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        List<Message> messages = new ArrayList<Message>();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Message message = new Message();
                message.message = json.optString("message");
                message.endTime = json.optLong("endTime");
                message.streamInfo = new StreamInfo();
                message.streamInfo.name = json.optString("name", null);
                message.streamInfo.level = json.optInt("level");
                message.streamInfo.sequence = json.optInt("sequence");
                message.streamInfo.stream = new StreamUrl();
                message.streamInfo.stream.url = json.optString("url", null);
                messages.add(message);
            }
        } finally {
            connection.disconnect();
        }
        return messages;
    }
}
