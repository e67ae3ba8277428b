/*
 * Static helpers describing the calling thread: its id, a one-line summary, and whether it is
 * Android's main thread.
 */
package app.util;

import android.os.Looper;

public class ThreadInfo {

    public static long getThreadId() {

        return Thread.currentThread().getId();
    }

    /**
     * For a thread named worker with id 12 and priority 5 in group main, returns "worker, id=12,
     * priority=5, group=main".
     */
    public static String describeCurrentThread() {

        Thread currentThread = Thread.currentThread();
        String name = currentThread.getName();
        long id = currentThread.getId();
        long priority = currentThread.getPriority();
        String threadGroup = currentThread.getThreadGroup().getName();

        StringBuilder builder = new StringBuilder();
        builder.append(name);
        builder.append(", id=");
        builder.append(id);
        builder.append(", priority=");
        builder.append(priority);
        builder.append(", group=");
        builder.append(threadGroup);

        return builder.toString();
    }

    public static boolean isMainThread() {

        // A thread without a Looper gets null from myLooper and so yields false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
