/*
 * Creates pool threads with numbered names and a priority one below normal, so background work
 * runs below normal-priority threads.
 */
package xu.two.tv.app.utils.ThreadPool;

import android.support.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundThreadFactory implements ThreadFactory {
    private final AtomicInteger integer = new AtomicInteger();

    @Override
    public Thread newThread(@NonNull Runnable r) {
        // The counter starts at zero, so the first thread gets suffix 0, the next 1, and so on.
        final Thread thread = new Thread(r, "BackgroundThreadFactory thread:" + integer.getAndIncrement());
        //background thread priority setting: Android runs Java priority 4 at nice 10,
        //THREAD_PRIORITY_BACKGROUND
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }
}
