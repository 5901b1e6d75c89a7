package com.android.lib.communicate.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 1. 管理全局的ExecutorService <br>
 *
 * <p>
 * 2.
 **/
public class ThreadPool {
    /**
     * 1. 初始化标记 原子布尔值  <br>
     *
     * <p>
     * 2.
     */
    private static AtomicBoolean sInitialized = new AtomicBoolean(false);
    /**
     * 1. 互斥锁 <br>
     *
     * <p>
     * 2.
     */
    private static Lock sLock = new ReentrantLock();
    /**
     * 1. 线程池单例 <br>
     *
     * <p>
     * 2.
     */
    private static ThreadPool sThreadPool = null;
    private ExecutorService mExecutorService;
    private ScheduledExecutorService mScheduledExecutorService;

    /**
     * 1. 私有构造函数 避免优先实例化 线程池 <br>
     *
     * <p>
     * 2.
     */
    private ThreadPool() {
        if (sThreadPool != null) {
            throw new RuntimeException("ThreadPool only can init once.");
        } else {
            mExecutorService = Executors.newFixedThreadPool(8);
            mScheduledExecutorService = Executors.newScheduledThreadPool(8);
        }
    }

    /**
     * 1. 对外提供 线程池单例 方法 <br>
     *
     * <p>
     * 2.
     *
     * @return ThreadPool
     */
    public static ThreadPool getThreadPool() {
        sLock.lock();
        try {
            if (sInitialized.compareAndSet(false, true) || sThreadPool == null) {
                sThreadPool = new ThreadPool();
            }
        } finally {
            sLock.unlock();
        }
        return sThreadPool;
    }

    /**
     * 1. 创建一个线程的线程池 <br>
     *
     * @return ExecutorService
     */
    public ExecutorService getExecutorService() {
        return Executors.newSingleThreadExecutor();
    }

    /**
     * 1.  创建定时任务线程池 <br>
     *
     * @return ScheduledExecutorService
     */
    public ScheduledExecutorService getScheduledExecutorService() {
        return Executors.newScheduledThreadPool(1);
    }

    /**
     * 1. 线程执行 <br>
     * 2.
     *
     * @param runnable
     */
    public void execute(Runnable runnable) {
        mExecutorService.execute(runnable);
    }

    /**
     * 1. 延时任务 <br>
     * 2.
     *
     * @param command 任务
     * @param delay   延时时长
     * @param unit    时间单位
     */
    public void schedule(Runnable command, long delay, TimeUnit unit) {
        mScheduledExecutorService.schedule(command, delay, unit);
    }

    /**
     * 1. 周期性任务 <br>
     * 2.
     *
     * @param command      任务
     * @param initialDelay 初始化延时
     * @param period       周期执行时间
     * @param unit         时间时间单位
     */
    public void scheduleAtFixedRate(Runnable command,
                                    long initialDelay,
                                    long period,
                                    TimeUnit unit) {
        mScheduledExecutorService.scheduleAtFixedRate(command, initialDelay,
                period, unit);
    }

    /**
     * 1. 周期性任务（固定间隔） <br>
     * 2.
     *
     * @param command      任务
     * @param initialDelay 初始化延时
     * @param delay        周期执行任务时长
     * @param unit         时间时间单位
     */
    public void scheduleWithFixedDelay(Runnable command,
                                       long initialDelay,
                                       long delay,
                                       TimeUnit unit) {
        mScheduledExecutorService.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }
}
