package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 事件上报: 把事件的JSON POST到统计服务器(AppConfig.statisticsUrl),
 * 服务器接收(2xx)后EventDispatcher从存储中删除该事件, 否则留存并重发.
 */
public final class EventFilter {

    /** 未被接收时, 重发前等待的毫秒数 */
    private static final int RETRY_DELAY_MS = 1000;

    /**
     * @param eventInfo 事件的JSON
     * @return 服务器是否接收了该事件
     */
    public static boolean isFiltered(String eventInfo) {
        boolean taken = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AppConfig.statisticsUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(eventInfo.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            taken = code >= 200 && code < 300;
        } catch (IOException e) {
            Logger.debug("EventFilter", "send failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!taken) {
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        return taken;
    }
}
