/*
 * Builds the default collaborators for the transfer engine. It creates a fixed-size worker pool
 * with a FIFO or LIFO task queue, a cached pool for distributing tasks, the default file
 * downloader and the default download processor. It gives no default uploader. Both pools get
 * their threads from NamedThreadFactory, which sets priority and numbered names.
 */
package com.nd.smartcan.datatransfer;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.nd.smartcan.datatransfer.assist.QueueProcessingType;
import com.nd.smartcan.datatransfer.assist.deque.LIFOLinkedBlockingDeque;
import com.nd.smartcan.datatransfer.download.BaseFileDownLoaderByMaf;
import com.nd.smartcan.datatransfer.download.IFileDownloader;
import com.nd.smartcan.datatransfer.process.DefaultDataProcessorForDownFile;
import com.nd.smartcan.datatransfer.process.IDataProcessor;
import com.nd.smartcan.datatransfer.upload.IFileUpLoader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 默认配置
 * 
 */
public final class DefaultConfigurationFactory {

	/** Creates default implementation of task executor */
	public static Executor createExecutor(int threadPoolSize, int threadPriority, QueueProcessingType tasksProcessingType) {
		// With LIFO, the deque's offer inserts new tasks at the head instead of the tail.
		BlockingQueue<Runnable> taskQueue = tasksProcessingType == QueueProcessingType.LIFO ? new LIFOLinkedBlockingDeque<Runnable>() : new LinkedBlockingQueue<Runnable>();
		// Core size equals maximum size, so the pool never holds more than threadPoolSize threads
		// and extra tasks wait in the queue. The zero keep-alive does not apply because core
		// threads are not timed out by default.
		return new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS, taskQueue, createThreadFactory(threadPriority, "uil-pool-"));
	}

	/** Creates default implementation of task distributor */
	public static Executor createTaskDistributor() {
		// A cached pool starts a thread for each task when none is idle and reuses idle threads.
		return Executors.newCachedThreadPool(createThreadFactory(Thread.NORM_PRIORITY, "uil-pool-d-"));
	}

	/** Creates default implementation of IFileDownloader - BaseFileDownLoaderByMaf */
	public static IFileDownloader createIFileDownloader(Context context) {
		return new BaseFileDownLoaderByMaf(context);
	}

	/** Creates default DataProcessorForDownFile  */
	public static IDataProcessor getDefaultDownFileProcess() {
		return new DefaultDataProcessorForDownFile();
	}

	/** No default IFileUpLoader is provided; returns null */
	public static IFileUpLoader createIFileUpLoader(Context context) {
		return null;
	}

	private static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static boolean isLargeHeap(Context context) {
		// Tests whether the manifest requested a large heap through the FLAG_LARGE_HEAP bit of the
		// application flags.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static int getLargeMemoryClass(ActivityManager activityManager) {
		return activityManager.getLargeMemoryClass();
	}

	private static ThreadFactory createThreadFactory(int threadPriority, String threadNamePrefix) {
		return new NamedThreadFactory(threadPriority, threadNamePrefix);
	}

	private DefaultConfigurationFactory() {
	}

	private static class NamedThreadFactory implements ThreadFactory {
		/**
		 * The static counter is shared by all factories, so each factory gets a distinct pool
		 * number. threadNumber counts threads within one factory only.
		 */
		private static final AtomicInteger poolNumber = new AtomicInteger(1);
		private final ThreadGroup         threadGroup;
		private final AtomicInteger       threadNumber = new AtomicInteger(1);
		private final String              namePrefix;
		private final int                 priority;

		NamedThreadFactory(int priority, String threadNamePrefix) {
			this.priority = priority;
			threadGroup = Thread.currentThread().getThreadGroup();
			// For example, if the factory for prefix "uil-pool-" is the first one created, its
			// threads are named "uil-pool-1-thread downOrUpFile-1", then "-2", and so on.
			namePrefix = threadNamePrefix + poolNumber.getAndIncrement() + "-thread downOrUpFile-";
		}

		@Override
		public Thread newThread(Runnable r) {
			// A stack size of 0 means no preferred size, so the platform default applies.
			Thread t = new Thread(threadGroup, r, namePrefix + threadNumber.getAndIncrement(), 0);
			// New threads inherit daemon status from the creating thread, so this forces them to
			// be non-daemon. The given priority replaces the inherited one.
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			t.setPriority(priority);
			return t;
		}
	}
}
