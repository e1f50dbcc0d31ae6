package unnamed;

/**
 * SDK会话: 每次释放环境后开始一个新的会话id.
 */
public class SessionUtils {
    private static String sessionId = TimeUtils.getLoginDate() + IdGenerator.next();

    public static synchronized void reset() {
        sessionId = TimeUtils.getLoginDate() + IdGenerator.next();
    }
}
