/*
 * Keeps one app-wide ThreadPoolExecutor for background tasks, created lazily through a holder
 * class on the first getInstance call. Its threads come from BackgroundThreadFactory, and refused
 * tasks go to DefaultRejectdExecutionHandler. Callers submit work through
 * getBackgroundExecutorService.
 */
package xu.two.tv.app.utils.ThreadPool;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理器，采用LinkedBlockingDeque阻塞队列
 */
public class ThreadPoolManager {
    /**
     * Read once when the class loads; on a 4-core device, the pool gets 4 core and 8 maximum
     * threads.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static int KEEP_ALIVE_TIME = 1;
    private static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private BlockingDeque<Runnable> taskQueue;
    private ExecutorService mExecutorService;

    /**
     * Because the deque is unbounded, queuing a task never fails, so the pool does not grow past
     * the core count and tasks are refused only once the executor is shut down.
     */
    private ThreadPoolManager() {
        // 先进先出队列,加进去的是线程对象，通过这个队列取出
        taskQueue = new LinkedBlockingDeque<Runnable>();
        // 提供当前有意义的线程参数：核心线程池大小，最大核心线程大小， 超时时长，超时的单位，任务队列，线程工厂，拒绝策略 (核心线程池大小最好为cpu的核心数)
        mExecutorService = new ThreadPoolExecutor(
                NUMBER_OF_CORES,
                NUMBER_OF_CORES * 2,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                taskQueue,
                new BackgroundThreadFactory(),
                new DefaultRejectdExecutionHandler());
    }

    public static ThreadPoolManager getInstance() {
        return ThreadPoolManagerHolder.sInstance;
    }

    public ExecutorService getBackgroundExecutorService() {
        return mExecutorService;
    }

    private static class ThreadPoolManagerHolder {
        private static final ThreadPoolManager sInstance = new ThreadPoolManager();
    }
}
