/*
 * Runs tasks on one shared thread pool; backRun and execute lower each task's thread to background
 * priority, while submit passes a Callable straight to the pool.
 */
package com.dalritix.util;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {
	private static final int KEEP_ALIVE = 10;
	private static final int CORE_POOL_SIZE = 3;
	private static final int MAXIMUM_POOL_SIZE = 128;

	private static final BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<Runnable>(
			10);

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "PokerKingTask #" + mCount.getAndIncrement());
		}
	};
	/**
	 * Three core threads take tasks first and the next ten wait in the queue. Only when the queue
	 * is full does the pool grow toward 128 threads, and threads above three exit after 10 idle
	 * seconds. A task arriving with 128 threads busy and the queue full goes to DiscardPolicy.
	 */
	private static final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			sWorkQueue, sThreadFactory);
	static {
		mThreadPool.setRejectedExecutionHandler(new DiscardPolicy());
	}

	public static void backRun(final Runnable task) {
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				task.run();
			}
		});
	}

	public static void execute(final Runnable task) {
		backRun(task);
	}

	public static <V> Future<V> submit(Callable<V> task) {
		return mThreadPool.submit(task);
	}

	public static class DiscardPolicy implements RejectedExecutionHandler {

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			// Rejected tasks are dropped after a warning and never run.
			Log.w("ThreadUtil", "rejected execution");
		}
	}
}
