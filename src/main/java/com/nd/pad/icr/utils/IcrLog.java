package com.nd.pad.icr.utils;

import android.os.Environment;
import android.util.Log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.nd.pad.icr.utils.log.LogTag;

import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ICR日志统一类
 * 
 * 所有日志统一输出到
 * 外部存储下的com.nd.pad.icr/log/log_file.txt和com.nd.pad.icr/log/log_file_network.txt (assets/logback.xml)
 */
public final class IcrLog {
	private static boolean debugLogOpen = false;
	/**
	 * Each row pairs an appender name with the file it writes. restartAppenderIfMissing uses row 0
	 * for fileLogger, 1 for networkLogger and 2 for crashLogger, so the order must stay in step
	 * with those loggers.
	 */
	private static final String[][] logFiles = {
			{"ICR_FILE",  Environment.getExternalStorageDirectory() + "/com.nd.pad.icr/log/log_file.txt"},	// 默认普通日志文件
			{"ECI_FILE", Environment.getExternalStorageDirectory() + "/com.nd.pad.icr/log/log_file_network.txt"},	// 默认网络日志文件
			{"CRASH_FILE", Environment.getExternalStorageDirectory() + "/com.nd.pad.icr/log/log_crash.txt"}	// 默认崩溃日志文件
	};

	private static Logger fileLogger = LoggerFactory.getLogger("log_file");
	private static Logger networkLogger = LoggerFactory.getLogger("log_file_network");
	private static Logger crashLogger = LoggerFactory.getLogger("log_file_crash");

	private IcrLog() {
	}

	/**
	 * 设置调试日志是否开启
	 * 
	 * @param isDebugLogOpen 调试日志是否开启
	 */
	public static void setIsDebugLogOpen(boolean isDebugLogOpen) {
		IcrLog.debugLogOpen = isDebugLogOpen;
	}

	/**
	 * 获取调试日志是否开启
	 * 
	 * @return 调试日志是否开启
	 */
	public static boolean isDebugLogOpen() {
		return debugLogOpen;
	}

	/**
	 * 检查日志文件是否存在，当文件不存在时重启对应的日志文件的appender
	 * 
	 * @param logger slf4j的Logger接口
	 */
	public static void restartAppenderIfMissing(Logger logger) {
	    // 获取日志配置信息
		int index = -1;
		// Loggers are matched by identity, so after useUpdateLogFile only the new fileLogger maps
		// to row 0.
		if (logger == fileLogger) {
			index = 0;
		} else if (logger == networkLogger) {
			index = 1;
		} else if (logger == crashLogger) {
			index = 2;
		}

		// 当日志文件不存在时重启对应日志的appender
		if (index >= 0 && index < logFiles.length) {
			if (!new File(logFiles[index][1]).exists()) {
				synchronized (logger) {
					// Checked again under the logger's lock so only one thread restarts the
					// appender when the file has vanished.
					if (!new File(logFiles[index][1]).exists()) {
						// The depth is one more than the logging methods' callerTag(5) because
						// this method adds a frame to the chain.
						String callerTag = callerTag(6);

						if (logger instanceof ch.qos.logback.classic.Logger) {
						    // 停止原来的appender，并重新启动
							ch.qos.logback.classic.Logger logger2 = (ch.qos.logback.classic.Logger)logger;
							Appender<ILoggingEvent> appender = logger2.getAppender(logFiles[index][0]);

							if (appender != null) {
								// Stopping and starting the appender makes it open its file again,
								// which recreates the deleted log.
								appender.stop();
								appender.start();
								Log.w(callerTag, "IcrLogPrefix TAG="
										+ callerTag + " Log file "
										+ logFiles[index][1]
										+ " doesn't exist, restart appender finished");
								// Written after the restart so the notice lands in the recreated
								// file.
								logger.warn("TAG=" + callerTag + " Log file not exist detected!");
							} else {
								Log.w(callerTag, "IcrLogPrefix TAG="
										+ callerTag + " Log file "
										+ logFiles[index][1] + " doesn't exist, no valid appender "
										+ logFiles[index][1] + " found");
							}
						} else {
							Log.w(callerTag, "IcrLogPrefix TAG="
									+ callerTag + " Log file "
									+ logFiles[index][1] + " doesn't exist, no logback logger found");
						}
					}
				}
			}
		}
	}

	/**
	 * 使用更新日志的FileAppender
	 */
	public static void useUpdateLogFile() {
		// Row 0 and fileLogger change together so the missing-file check still pairs this logger
		// with its appender name and path.
		logFiles[0] = new String[]{"UPDATE_FILE", Environment.getExternalStorageDirectory() + "/com.nd.pad.icr/log/log_update.txt"};	// 默认普通日志文件
		fileLogger = LoggerFactory.getLogger("log_file_update");
	}

	/**
	 * 获取崩溃日志记录器
	 * 
	 * @return 崩溃日志记录器 
	 */
	public static Logger getCrashLogger() {
		return crashLogger;
	}

	/**
	 * 获取调用者位置信息
	 * 
	 * @param stackDepth call stack深度
	 * @return 调用者类名、方法名和行号的格式化字符串
	 */
	private static String callerTag(int stackDepth) {
		// The index counts frames from the top of the current stack, so the result depends on the
		// exact call chain above this method.
		StackTraceElement caller = Thread.currentThread().getStackTrace()[stackDepth];
		String callerClazzFull = caller.getClassName();
		String callerClazz = callerClazzFull.substring(callerClazzFull.lastIndexOf(".") + 1);

		// A fixed locale keeps the number format the same on every device.
		return String.format(Locale.CHINA, "%s.%s(L:%d)",
				callerClazz, caller.getMethodName(), caller.getLineNumber());
	}

	/**
	 * 调试日志记录，日志标识为空时使用调用位置作为标识
	 * 
	 * @param tag 日志标识
	 * @param msg 日志信息
	 * @param traceToFile 是否记录到日志文件
	 */
	public static void logDebug(String tag, String msg,
								boolean traceToFile) {
	    // 尚未开启调试模式，则不输出日志
		if (!debugLogOpen) {
			return;
		}

		// A null tag is replaced by the caller's class, method and line.
		if (tag == null) {
			tag = callerTag(5);
		}

		Log.d(tag, "IcrLogPrefix " + msg);

		// The file check runs before each write so the entry goes to a recreated file if the old
		// one was deleted.
		if (traceToFile) {
			restartAppenderIfMissing(fileLogger);
			fileLogger.debug("TAG=" + tag + " " + msg);
		}
	}

	/**
	 * 调试日志记录，不记录到日志文件
	 * 
	 * @param msg 日志信息
	 */
	public static void logDebug(String msg) {
		logDebug(null, msg, false);
	}

	/**
	 * 调试日志记录，可指定是否记录到日志文件中
	 * 
	 * @param msg 日志信息
	 * @param traceToFile 是否记录到日志文件
	 */
	public static void logDebug(String msg, boolean traceToFile) {
		logDebug(null, msg, traceToFile);
	}

	/**
	 * 网络相关的调试日志记录，日志标签为空时使用调用位置作为标签
	 * 
	 * @param tag 日志标签
	 * @param msg 日志信息
	 * @param traceToFile 是否记录到日志文件
	 */
	public static void logNetworkDebug(String tag, String msg,
									   boolean traceToFile) {
		if (!debugLogOpen) {
			return;
		}

		if (tag == null) {
			tag = callerTag(5);
		}

		Log.d(tag, "IcrLogPrefix " + msg);

		if (traceToFile) {
			restartAppenderIfMissing(networkLogger);
			networkLogger.debug("TAG=" + tag + " " + msg);
		}
	}

	/**
	 * 警告日志，日志标识为空时使用调用位置作为标识
	 *
	 * @param tag 日志标识
	 * @param msg 日志信息
	 */
	private static void logWarn(String tag, String msg) {
		// Unlike debug output, warnings and errors ignore debugLogOpen and always go to both
		// logcat and the file.
		if (tag == null) {
			tag = callerTag(5);
		}

		Log.w(tag, "IcrLogPrefix " + msg);
		restartAppenderIfMissing(fileLogger);
		fileLogger.warn("TAG=" + tag + " " + msg);
	}

	/**
	 * 警告日志
	 * 
	 * @param msg 日志信息
	 */
	public static void logWarn(String msg) {
		logWarn((String) null, msg);
	}

	/**
	 * 错误日志记录，日志标识为空时使用调用位置作为标识
	 * 
	 * @param tag 日志标识
	 * @param msg 日志信息
	 */
	private static void logErrorInternal(String tag, String msg) {
		if (tag == null) {
			tag = callerTag(5);
		}

		Log.e(tag, "IcrLogPrefix " + msg);
		restartAppenderIfMissing(fileLogger);
		fileLogger.error("TAG=" + tag + " " + msg);
	}

	/**
	 * 错误日志记录
	 * 
	 * @param msg 日志信息
	 */
	public static void logError(String msg) {
		logErrorInternal((String) null, msg);
	}

	/**
	 * 记录错误日志，并打印异常栈
	 * 
	 * @param msg 日志信息
	 * @param throwable 异常对象
	 */
	public static void logError(String msg, Throwable throwable) {
		logErrorInternal((String)null, msg + "\n" + Log.getStackTraceString(throwable));
	}

	/**
	 * 调试日志记录
	 * 
	 * @param msg 日志信息
	 * @param tags 日志分类标签
	 */
	public static void logTaggedDebug(String msg, LogTag... tags) {
		// This varargs form writes to the file. logTaggedDebug(LogTag[], String) does not.
		logDebug(null, formatTags(tags) + msg, true);
	}

	/**
	 * 警告日志记录
	 * 
	 * @param msg 日志信息
	 * @param tags 日志分类标签
	 */
	public static void logTaggedWarn(String msg, LogTag... tags) {
		logWarn((String)null, formatTags(tags) + msg);
	}

	/**
	 * 记录错误日志记录，并打印异常栈
	 * 
	 * @param msg 日志信息
	 * @param throwable 异常对象
	 * @param tags 日志分类标签
	 */
	public static void logTaggedError(String msg, Throwable throwable, LogTag... tags) {
		// A null throwable appends nothing, not even the newline.
		logErrorInternal((String)null, formatTags(tags) + msg + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : ""));
	}

	/**
	 * 调试日志记录
	 * 
	 * @param tags 日志分类标签
	 * @param msg 日志信息
	 */
	public static void logTaggedDebug(LogTag[] tags, String msg) {
		logDebug(null, formatTags(tags) + msg, false);
	}

	/**
	 * 调试日志记录，并记录到日志文件中
	 * 
	 * @param tags 日志分类标签
	 * @param msg 日志信息
	 */
	public static void logTaggedDebugFile(LogTag[] tags, String msg) {
		logDebug(null, formatTags(tags) + msg, true);
	}

	/**
	 * 警告日志记录
	 * 
	 * @param tags 日志分类标签
	 * @param msg 日志信息
	 */
	public static void logTaggedWarn(LogTag[] tags, String msg) {
		logWarn((String)null, formatTags(tags) + msg);
	}

	/**
	 * 错误日志记录
	 * 
	 * @param tags 日志分类标签
	 * @param msg 日志信息
	 */
	public static void logTaggedError(LogTag[] tags, String msg) {
		logErrorInternal((String)null, formatTags(tags) + msg);
	}

	/**
	 * 记录错误日志，并打印异常栈
	 * 
	 * @param tags 日志分类标签
	 * @param msg 日志信息
	 * @param throwable 异常对象
	 */
	public static void logTaggedError(LogTag[] tags, String msg, Throwable throwable) {
		logErrorInternal((String)null, formatTags(tags) + msg + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : ""));
	}

	/**
	 * 格式化日志标签
	 * 
	 * @param tags 日志标签数组
	 * @return 格式化后的标签字符串
	 */
	private static String formatTags(LogTag[] tags) {
		// Each non-null tag becomes "[tag] " with a trailing space. A null or empty array gives
		// "". For example, tags x and y give "[x] [y] " in front of the message.
		StringBuilder sb = new StringBuilder();

		if (tags != null) {
			for (LogTag t : tags) {
				if (t != null) {
					sb.append("[").append(t.getTag()).append("] ");
				}
			}
		}

		return sb.toString();
	}
}
