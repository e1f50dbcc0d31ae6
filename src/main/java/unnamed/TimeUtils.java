package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具: 统计上报用的时间字串.
 */
public class TimeUtils {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String now() {
        return format(System.currentTimeMillis());
    }

    public static String format(long time) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date(time));
    }

    /**
     * 两个时间字串之间的秒数.
     */
    public static String diff(String start, String end) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
            long seconds = (format.parse(end).getTime() - format.parse(start).getTime()) / 1000;
            return String.valueOf(seconds);
        } catch (ParseException e) {
            return "0";
        }
    }

    public static String getLoginDate() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
