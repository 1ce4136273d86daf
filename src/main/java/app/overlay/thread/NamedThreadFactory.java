/*
 * Thread factory producing threads named sl-<pool>-<name>-<n>, all non-daemon, at normal priority,
 * in one thread group.
 */
package app.overlay.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    /**
     * Shared by every factory, so each instance gets a distinct pool number, starting at 1.
     */
    public static final AtomicInteger poolNumber = new AtomicInteger(1);

    public final AtomicInteger threadNumber = new AtomicInteger(1);

    public final ThreadGroup group;

    public final String namePrefix;

    @Override
    public Thread newThread(Runnable runnable) {
        // A stack size of 0 leaves the VM default. New threads inherit daemon status and priority
        // from the creating thread, hence the resets below.
        Thread thread = new Thread(this.group, runnable, this.namePrefix + this.threadNumber.getAndIncrement(), 0L);
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }

        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }

        return thread;
    }

    public NamedThreadFactory(String name) {
        SecurityManager securityManager = System.getSecurityManager();
        group = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = "sl-" + poolNumber.getAndIncrement() + "-" + name + "-";
    }
}
