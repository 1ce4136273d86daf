package app.http.request;

import app.overlay.thread.NamedThreadFactory;
import core.http.HttpClient;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs request tasks off the main thread. A task still running after its time limit is cancelled
 * and the listener gets a TimeoutException instead of the task's outcome.
 */
public final class HttpRequestExecutor {
    /**
     * A cached pool has no thread limit, and each execute() call occupies up to two threads.
     */
    public final ExecutorService pool = Executors.newCachedThreadPool(new NamedThreadFactory("http"));

    public void execute(final HttpClient.ResponseListener listener, Runnable task, final long timeout, final TimeUnit unit) {
        final Future<?> future = this.pool.submit(task);
        // This second task blocks a pool thread for up to the timeout while it waits on the
        // request task.
        this.pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns as soon as the task ends, so a fast request frees this thread early.
                    future.get(timeout, unit);
                } catch (TimeoutException e) {
                    // Cancelling interrupts the task's thread, which makes its RequestCallback drop
                    // the late outcome.
                    future.cancel(true);
                    new HttpClient.RequestCallback(listener).onFailure(e);
                } catch (InterruptedException | ExecutionException ignored) {
                    // The task reports its own outcome.
                }
            }
        });
    }

    /**
     * Lets running requests finish but takes no new ones; the client then needs a new executor.
     */
    public void shutdown() {
        // Does not interrupt running tasks. Any execute() call after this throws
        // RejectedExecutionException.
        this.pool.shutdown();
    }
}
