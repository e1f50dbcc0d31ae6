package unnamed;

/**
 * 应用程序崩溃管理器，捕获未处理的异常并上报
 *
 */

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    private StatisticsManager analytics;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private ThrowableUtils throwableUtils;

    /**
     * The previous handler may be null. When it is set, it runs last so that the usual crash
     * handling still happens.
     */
    public CrashReporter(StatisticsManager tracker,
                         Thread.UncaughtExceptionHandler uncaughtexceptionhandler) {
        analytics = tracker;
        defaultHandler = uncaughtexceptionhandler;
        throwableUtils = new ThrowableUtils();
    }

    public final void uncaughtException(Thread thread, Throwable throwable) {
        String threadName = null;
        if (thread != null)
            threadName = thread.getName();
        String throwableString;
        if (throwableUtils != null) {
            // 根异常类名 + 调用栈 + 线程名
            Throwable rootCause = ThrowableUtils.getRootCause(throwable);
            StackTraceElement[] stackTrace = rootCause.getStackTrace();
            // Builds one line from the root cause, for example "NullPointerException at
            // a.B.c(B.java:12) {main}". Null frames are skipped.
            StringBuilder builder = new StringBuilder();
            builder.append(rootCause.getClass().getSimpleName());
            for (StackTraceElement element : stackTrace) {
                if (element != null) {
                    builder.append(String.format(" at %s.%s(%s:%s)", element.getClassName(),
                            element.getMethodName(), element.getFileName(),
                            element.getLineNumber()));
                }
            }
            if (threadName != null) {
                builder.append(String.format(" {%s}", threadName));
            }
            throwableString = builder.toString();
        } else
            throwableString = "UncaughtException";
        // The order matters. The crash is reported, and the manager stopped and released, before
        // the previous handler runs, because that handler normally ends the process.
        analytics.reportCrash(throwableString);
        analytics.onAppStop();
        analytics.release();
        if (defaultHandler != null)
            defaultHandler.uncaughtException(thread, throwable);
    }
}
