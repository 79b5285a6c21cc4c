/*
 * Runs tasks on one shared cached thread pool, which starts threads as needed and reuses idle
 * ones.
 */
package com.dm.llbx.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	public static void doThread(Runnable runnable) {
		POOL.execute(runnable);
	}
}
