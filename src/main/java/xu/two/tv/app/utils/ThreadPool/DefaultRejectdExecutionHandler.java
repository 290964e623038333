/*
 * Handles tasks an executor refuses by printing the task and the executor to standard output; the
 * task is dropped, and the caller gets no exception.
 */
package xu.two.tv.app.utils.ThreadPool;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 拒绝执行处理器
 * 丢弃任务，并打印拒绝信息。
 */
public class DefaultRejectdExecutionHandler implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        System.out.println("DefaultRejectdExecutionHandler: Task " + r.toString() + " rejected from " + executor.toString());
    }
}
