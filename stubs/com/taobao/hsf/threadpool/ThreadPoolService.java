/*
 * Stand-in for the host framework (HSF), which cannot be had here: a plain replacement that lets
 * the plug-in's code run. Not part of the plug-in.
 */
package com.taobao.hsf.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolService {
    private final ExecutorManager executorManager = new ExecutorManager();

    public ExecutorManager getExecutorManager() {
        return executorManager;
    }

    /**
     * One executor per service, by the service's unique name.
     */
    public static class ExecutorManager {
        private final Map<String, ThreadPoolExecutor> executors = new ConcurrentHashMap<String, ThreadPoolExecutor>();

        public ThreadPoolExecutor allocateExecutor(String name, int corePoolSize, int maxPoolSize) {
            ThreadPoolExecutor executor = executors.get(name);
            if (executor == null) {
                executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>());
                executors.put(name, executor);
            }
            return executor;
        }
    }
}
