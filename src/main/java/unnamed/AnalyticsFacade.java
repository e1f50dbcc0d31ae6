package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * 统计API
 *
 */
public final class AnalyticsFacade {
    /**
     * Holds the manager from the most recent call. Every method below fetches it again from
     * getInstance before using it.
     */
    public static StatisticsManager tracker;

    /**
     * 纪录事件,并指定记录的属性
     */
    public static void trackEvent(Context context, String eventID,
                                  Map<String, String> attributes) {
        // The manager is looked up on every call. The static field only keeps whichever result
        // came last.
        tracker = StatisticsManager.getInstance(context);
        tracker.sendEvent(eventID, attributes);
    }

    /**
     * 纪录事件开始,并指定属性
     */
    public static void trackEventWithTag(Context context, String eventID,
                                         Map<String, String> attributes, String tag) {
        tracker = StatisticsManager.getInstance(context);
        // Starts an event under a tag. trackValue later passes an eventID and a tag to onEventEnd.
        tracker.onEventBegin(eventID, attributes, tag);
    }

    /**
     * 纪录事件结束
     */
    public static void trackValue(Context context, String eventID, String tag) {
        tracker = StatisticsManager.getInstance(context);
        tracker.onEventEnd(eventID, tag);
    }

    /**
     * 记录事件,并指定类别
     */
    public static void trackEventWithCategory(Context context, String eventID,
                                              Map<String, String> attributes, String category) {
        tracker = StatisticsManager.getInstance(context);
        // Goes through appendAttributes rather than sendEvent, with category passed as the third
        // argument.
        tracker.appendAttributes(eventID, attributes, category);
    }

}
