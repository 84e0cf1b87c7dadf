/*
 * Hands a Runnable to the one shared executor held by ExecutorHolder.
 */
package com.prisario.photoeditor.concurrent;

public class BackgroundTask {

	public static void execute(Runnable runnable) {
		ExecutorHolder.getExecutor().execute(runnable);
	}

}
