/*
 * Singleton holding three reusable executors. A caller takes one with getExecutor, gives it a task
 * with setTask, then calls startTask. startTask runs the task on a new thread and returns the
 * executor to the idle list when the task ends, even if it throws. getExecutor gives null while
 * all three executors are busy.
 */
package com.zallario.plugins.shudian.utils;

import java.util.LinkedList;

/**
 * 下载线程池：固定数量的执行者，每个执行者在自己的线程里运行交给它的任务，运行完回到空闲队列
 */
public class DownloadThreadPool implements Pool {
	private static final int POOL_SIZE = 3;
	private static DownloadThreadPool instance;
	private final LinkedList<Executor> idle = new LinkedList<Executor>();

	private DownloadThreadPool() {
		for (int i = 0; i < POOL_SIZE; i++) {
			idle.add(new DownloadExecutor());
		}
	}

	public static synchronized DownloadThreadPool getInstance() {
		if (instance == null) {
			instance = new DownloadThreadPool();
		}
		return instance;
	}

	/** 空闲执行者的个数 */
	public synchronized int getCurrPoolSize() {
		return idle.size();
	}

	/** 取出一个空闲执行者，没有空闲时返回null */
	public synchronized Executor getExecutor() {
		return idle.poll();
	}

	public synchronized void destroy() {
		// Executors still running keep a reference to this old pool and put themselves back into
		// its list when they finish.
		idle.clear();
		instance = null;
	}

	private synchronized void release(Executor executor) {
		idle.add(executor);
	}

	private class DownloadExecutor implements Executor {
		/**
		 * The worker thread reads this when it starts, so it has to be set before startTask.
		 */
		private Task task;

		public Task getTask() {
			return task;
		}

		public void setTask(Task task) {
			this.task = task;
		}

		public void startTask() {
			new Thread() {
				public void run() {
					try {
						task.execute();
					} finally {
						release(DownloadExecutor.this);
					}
				}
			}.start();
		}
	}
}
