/*
 * A fixed-size pool: core and maximum are equal and the queue is unbounded, so extra work waits
 * rather than adding threads.
 */
package com.base.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 固定线程数的线程池
 */
public class ThreadPool extends ThreadPoolExecutor {

	public ThreadPool(int aThreadCount) {
		// aThreadCount must be at least 1, or ThreadPoolExecutor's constructor throws
		// IllegalArgumentException.
		super(aThreadCount, aThreadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}
}
