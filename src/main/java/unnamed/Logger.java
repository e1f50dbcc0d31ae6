package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 日志工具: log/info/debug 输出到 android.util.Log; init/logEvent/release 把推送服务的事件记入 PushDatabase.
 */
public class Logger {
    private static PushDatabase pushDatabase;

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static synchronized void init(Context context) {
        pushDatabase = new PushDatabase(context);
    }

    /**
     * 记录一条推送事件: 打开数据库, 写入事件id和JSON信息, 关闭.
     */
    public static synchronized void logEvent(String eventId, HashMap<String, Object> info) {
        if (pushDatabase == null) {
            return;
        }
        pushDatabase.open();
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("event_info", info == null ? "{}" : new JSONObject(info).toString());
        pushDatabase.database.insert("analytics_push", null, values);
        pushDatabase.database.close();
    }

    public static synchronized void release() {
        pushDatabase = null;
    }
}
