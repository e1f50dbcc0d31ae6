package unnamed;

/**
 * 分析事件的简单封装
 *
 */
public final class AnalyticsEvent {
    String id;
    String info;
    /**
     * Set on rows read back from the table, so they are not inserted again.
     */
    boolean stored;

    @Override
    public final String toString() {
        return "{id: " + id + " info: " + info + " stored: " + stored + "}";
    }
}
