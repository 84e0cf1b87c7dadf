/*
 * Lazily creates one shared ThreadPoolExecutor under double-checked locking; the volatile field
 * lets the unlocked first check see a fully built pool. Because its queue is unbounded, the pool
 * never grows past its one core thread, so tasks run one at a time in submission order.
 */
package com.prisario.photoeditor.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorHolder {
	private static volatile Executor executor;

	public static Executor getExecutor() {
		if (executor == null) {
			synchronized (ExecutorHolder.class) {
				if (executor == null) {
					executor = new ThreadPoolExecutor(1, 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
				}
			}
		}
		return executor;
	}
}
