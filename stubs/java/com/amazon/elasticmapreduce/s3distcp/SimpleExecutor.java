/*
 * Stand-in for SimpleExecutor of the cluster's copy tool (com.amazon.elasticmapreduce.s3distcp),
 * which ships with the cloud cluster's own software and is served by no registry. It runs every
 * task on a pool of its own threads and keeps the first failure.
 */
package com.amazon.elasticmapreduce.s3distcp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleExecutor {

    private final ThreadPoolExecutor pool;
    private volatile Throwable firstFailure;

    public SimpleExecutor(int numThreads, int maxThreads) {
        pool = new ThreadPoolExecutor(numThreads, Math.max(numThreads, maxThreads), 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void execute(final Runnable task) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    synchronized (SimpleExecutor.this) {
                        if (firstFailure == null) {
                            firstFailure = t;
                        }
                    }
                }
            }
        });
    }

    /**
     * Waits until every submitted task has ended.
     */
    public void close() {
        pool.shutdown();
        try {
            while (!pool.awaitTermination(1, TimeUnit.MINUTES)) {
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void assertNoExceptions() {
        if (firstFailure != null) {
            throw new RuntimeException("A task failed", firstFailure);
        }
    }
}
