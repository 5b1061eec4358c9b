package com.taltalia.eye.common.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared pool for work off the main thread (device probes). */
public class ExecutorHolder {
	private static final ExecutorHolder INSTANCE = new ExecutorHolder();
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static ExecutorHolder getInstance() {
		return INSTANCE;
	}

	public Executor getExecutor() {
		return executor;
	}
}
