/*
 * Bridges the app to a bound network service that runs in its own process. Commands, broadcasts,
 * data and file transfers, connection changes and send results arrive through the callback stub,
 * which logs each event and reposts it to the shared handler so listeners fetched from
 * AdHocNetworkManager run there. Outgoing commands and data get a session id from the service
 * first, and their listener is parked in pendingSendCallbacks until the send-complete or
 * send-exception callback removes and notifies it. The service binding is shared static state, so
 * calls before binding completes only log a warning.
 */
package com.nd.pad.icr.network.adhoc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.bridge.network.ConnectionChangeListener;
import com.nd.pad.icr.bridge.network.DataReceiveCode;
import com.nd.pad.icr.bridge.network.DataReceiveListener;
import com.nd.pad.icr.bridge.network.FileReceiveCode;
import com.nd.pad.icr.bridge.network.FileReceiveListener;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.network.AdHocNetworkManager;
import com.nd.pad.icr.network.NetworkMessageConverter;
import com.nd.pad.icr.network.mock.MockNetworkSubscriber;
import com.nd.pad.icr.utils.DebugUtils;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.icr.view.dialog.DebugInfoHelper;
import com.nd.smartcan.frame.util.AppContextUtils;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Eager singleton: creating the only instance also starts the service and registers the mock event
 * subscriber, so that happens as soon as the class is loaded.
 */
public class AdHocManager {

	/**
	 * Error codes from the service that mark a receive session as cancelled or replaced;
	 * onDataArriveException branches on them.
	 */
	private static final int ECI_SESSION_CANCEL = -18;

	private static final int ECI_SESSION_REPLACED = -19;

	/**
	 * Send error code treated as a timeout by onSendException, which reports it with onReady
	 * instead of a failed state.
	 */
	private static final int TIME_OUT = -11;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; every public operation
	 * checks it for null first and does nothing remote while it is null.
	 */
	private static INetSdkService netSdkService;

	/**
	 * Whether start() has been issued on the current binding; connectService calls join() instead
	 * of start() once it is true, and a service disconnect resets it.
	 */
	private static boolean serviceStarted;

	private static final LogTag[] logTags = { LogTag.AD_HOC };

	private static AdHocManager instance = new AdHocManager();

	/**
	 * Runs for events from the remote service and also for events fed in directly by the mock
	 * subscriber and by the serviceConnection. Each method logs under the handler monitor and then
	 * posts the listener call, so listeners never run on the calling thread.
	 */
	private INetSdkCallback.Stub netSdkCallback = new INetSdkCallback.Stub() {

		@Override
		public void onConnected(final String teacherId) {
			// The listener is looked up inside the posted runnable, so whichever listener is
			// registered when the handler runs it gets the event.
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "网络已连接, teacherId = " + teacherId);

				DebugInfoHelper.postNetworkState(DebugInfoHelper.NetworkState.GOOD);

				handler.post(new Runnable() {
					@Override
					public void run() {
						ConnectionChangeListener listener = AdHocNetworkManager.getInstance().getConnectionChangedListener();
						if (listener != null) {
							listener.onMessage(teacherId);
						}
					}
				});
			}
		}

		@Override
		public void onDisconnected(final String teacherId, final int reason) {
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "网络断开, teacherId = " + teacherId + ", reason = " + reason);

				DebugInfoHelper.postNetworkState(DebugInfoHelper.NetworkState.DISCONNECTED);

				handler.post(new Runnable() {
					@Override
					public void run() {
						ConnectionChangeListener listener = AdHocNetworkManager.getInstance().getConnectionChangedListener();
						if (listener != null) {
							listener.onError(teacherId);
						}
					}
				});
			}
		}

		@Override
		public void onCmdArrive(final long sessionId, final byte[] data) {
			synchronized (handler) {
				// Decoding happens on the calling thread before posting, so the listener receives
				// the already parsed message, which may be null if decoding fails.
				final NetworkMessage nm = NetworkMessageConverter.fromBytes(data);

				IcrLog.logTaggedDebugFile(logTags, "收到指令, sessionId = " + sessionId + ", nm = " + nm + ", dataLen = " + (data != null ? data.length : 0));

				handler.post(new Runnable() {
					@Override
					public void run() {
						CommandReceiveListener listener = AdHocNetworkManager.getInstance().getCommandReceivedListener();
						if (listener != null) {
							listener.onCommandReceived(sessionId, nm);
						}
					}
				});
			}
		}

		@Override
		public void onBroadcastArrive(final long sessionId, final byte[] data) {
			synchronized (handler) {
				final NetworkMessage nm = NetworkMessageConverter.fromBytes(data);

				IcrLog.logTaggedDebugFile(logTags, "收到广播, 按指令处理, sessionId = " + sessionId + ", nm = " + nm + ", dataLen = "
					+ (data != null ? data.length : 0));

				handler.post(new Runnable() {
					@Override
					public void run() {
						CommandReceiveListener listener = AdHocNetworkManager.getInstance().getCommandReceivedListener();
						if (listener != null) {
							listener.onCommandReceived(sessionId, nm);
						}
					}
				});
			}
		}

		@Override
		public int onDataArriveBegin(final long sessionId, final byte[] data, final int totalSize) {
			// Unlike the notify-only callbacks, this one returns a code to the service, so the
			// decision to accept must be made synchronously here.
			synchronized (handler) {
				final NetworkMessage nm = NetworkMessageConverter.fromBytes(data);

				// An undecodable description is refused up front and no listener is called.
				if (nm == null) {
					IcrLog.logTaggedError(logTags, "数据接收开始异常, 数据描述信息无效");
					return DataReceiveCode.ERROR_INVALID_DATAINFO.getCode();
				}

				IcrLog.logTaggedDebugFile(logTags, "数据接收开始, sessionId = " + sessionId + ", nm = " + nm + ", dataLen = "
					+ (data != null ? data.length : 0) + ", totalSize = " + totalSize);

				final DataReceiveListener listener = AdHocNetworkManager.getInstance().getDataReceivedListener();
				if (listener != null) {
					// The service is told ACCEPT immediately, before the listener has looked at
					// the data; the listener's real verdict comes later on the handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							int result = listener.onDataReceived(sessionId, nm, totalSize);
							// A listener result of zero or less aborts the session through
							// cancelReceive after it has already been accepted, for example a
							// listener returning 0 for an oversized payload.
							if (result <= 0) {
								cancelReceive(sessionId);
							}
						}
					});
					return DataReceiveCode.ACCEPT.getCode();
				} else {
					IcrLog.logTaggedDebugFile(logTags, "没有数据接收监听器，接收异常");
					return DataReceiveCode.ERROR_NO_LISTENER.getCode();
				}
			}
		}

		@Override
		public void onDataArriveProgress(final long sessionId, final int totalSize, final int recvSize) {
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "数据接收进度更新, sessionId = " + sessionId + ", totalSize = " + totalSize + ", recvSize = " + recvSize);

				handler.post(new Runnable() {
					public void run() {
						DataReceiveListener listener = AdHocNetworkManager.getInstance().getDataReceivedListener();
						if (listener != null) {
							listener.onProgress(sessionId, totalSize, recvSize);
						}
					}
				});
			}
		}

		@Override
		public void onDataArriveComplete(final long sessionId, final byte[] data) {
			// The whole received byte array is handed to the listener's onChunk in one call, after
			// all progress updates for the session.
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "数据接收完成, sessionId = " + sessionId + ", dataLen = " + (data != null ? data.length : 0));

				handler.post(new Runnable() {
					@Override
					public void run() {
						DataReceiveListener listener = AdHocNetworkManager.getInstance().getDataReceivedListener();
						if (listener != null) {
							listener.onChunk(sessionId, data);
						}
					}
				});
			}
		}

		@Override
		public void onDataArriveException(final long sessionId, final int errorCode, final String errorMsg) {
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "数据接收失败, sessionId = " + sessionId + ", errorCode = " + errorCode + ", errorMsg = " + errorMsg);

				handler.post(new Runnable() {
					public void run() {
						// Cancelled or replaced sessions (-18, -19) are reported through
						// onDataEnd; any other error code, including the -1 sent on service
						// disconnect, goes to onDataStart.
						DataReceiveListener listener = AdHocNetworkManager.getInstance().getDataReceivedListener();
						if (listener != null) {
							// 会话被取消或被替换
							if (errorCode == ECI_SESSION_CANCEL || errorCode == ECI_SESSION_REPLACED) {
								listener.onDataEnd(sessionId);
							} else {
								listener.onDataStart(sessionId);
							}
						}
					}
				});
			}
		}

		@Override
		public void onSendException(long sessionId, final int errorCode, String errorMsg) {
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "发送失败, sessionId = " + sessionId + ", errorCode = " + errorCode + ", errorMsg = " + errorMsg);

				// Copied into a final local so the anonymous runnable can capture it.
				final long session = sessionId;

				handler.post(new Runnable() {
					public void run() {
						ChannelStateListener listener;
						// Removing the entry means each session's listener is notified at most
						// once, whichever of complete or exception arrives first.
						synchronized (pendingSendCallbacks) {
							listener = pendingSendCallbacks.remove(session);
						}

						if (listener != null) {
							// A timeout (-11) calls onReady, so the caller's listener does not see
							// it as a failed send.
							if (errorCode == TIME_OUT) {
								listener.onReady();
							} else {
								listener.onStateChanged(false);
							}
						}
					}
				});
			}
		}

		@Override
		public void onSendComplete(long sessionId) {
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "发送成功, sessionId = " + sessionId);

				final long session = sessionId;

				handler.post(new Runnable() {
					public void run() {
						ChannelStateListener listener;
						synchronized (pendingSendCallbacks) {
							listener = pendingSendCallbacks.remove(session);
						}

						if (listener != null) {
							listener.onStateChanged(true);
						}
					}
				});
			}
		}

		// Same accept-first pattern as onDataArriveBegin: ACCEPT is returned now, and a
		// non-positive onFileReceived result later cancels the session.
		public int onFileArriveBegin(final long sessionId, final String filePath, final byte[] data, final int totalSize) {
			synchronized (handler) {
				final NetworkMessage nm = NetworkMessageConverter.fromBytes(data);

				if (nm == null) {
					IcrLog.logTaggedError(logTags, "文件接收开始异常, 文件描述信息无效");
					return FileReceiveCode.ERROR_INVALID_FILEINFO.getCode();
				}

				IcrLog.logTaggedDebugFile(logTags, "文件接收开始, sessionId = " + sessionId + ", filePath = " + filePath + ", totalSize = " + totalSize
					+ ", nm = " + nm + ", dataLen = " + (data != null ? data.length : 0));

				final FileReceiveListener listener = AdHocNetworkManager.getInstance().getFileReceiveListener();
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							int result = listener.onFileReceived(sessionId, filePath, totalSize, nm);
							IcrLog.logTaggedDebugFile(logTags, "文件接收开始结果 = " + result);
							if (result <= 0) {
								cancelReceive(sessionId);
							}
						}
					});
					return FileReceiveCode.ACCEPT.getCode();
				} else {
					IcrLog.logTaggedDebugFile(logTags, "没有文件接收监听器，接收异常");
					return FileReceiveCode.ERROR_NO_LISTENER.getCode();
				}
			}
		}

		@Override
		public void onFileArriveProgress(final long sessionId, final int totalSize, final int recvSize) {
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "文件接收进度更新, sessionId = " + sessionId + ", totalSize = " + totalSize + ", recvSize = " + recvSize);

				handler.post(new Runnable() {
					public void run() {
						FileReceiveListener listener = AdHocNetworkManager.getInstance().getFileReceiveListener();
						if (listener != null) {
							listener.onFileChunk(sessionId, totalSize, recvSize);
						}
					}
				});
			}
		}

		@Override
		public void onFileArriveComplete(final long sessionId, final String filePath) {
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "文件接收完成, sessionId = " + sessionId + ", filePath = " + filePath);

				handler.post(new Runnable() {
					public void run() {
						FileReceiveListener listener = AdHocNetworkManager.getInstance().getFileReceiveListener();
						if (listener != null) {
							// A finished file is reported to the listener through onFileStart with
							// the local path.
							listener.onFileStart(sessionId, filePath);
						}
					}
				});
			}
		}

		@Override
		public void onFileArriveException(final long sessionId, final int errorCode, final String errorMsg) {
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "文件接收失败, sessionId = " + sessionId + ", errorCode = " + errorCode + ", errorMsg = " + errorMsg);

				handler.post(new Runnable() {
					public void run() {
						FileReceiveListener listener = AdHocNetworkManager.getInstance().getFileReceiveListener();
						if (listener != null) {
							// A file receive error is passed to onFileProgress with the raw error
							// code and no message.
							listener.onFileProgress(sessionId, errorCode);
						}
					}
				});
			}
		}

		@Override
		public void onNetworkCongestion(final int status) {
			synchronized (handler) {
				IcrLog.logTaggedDebugFile(logTags, "网络传输状况更新, status = " + status);

				// The congestion status is mapped to a debug-screen state here and is also
				// forwarded unchanged to the connection listener.
				DebugInfoHelper.postNetworkState(DebugInfoHelper.NetworkState.getNetworkState(status));

				handler.post(new Runnable() {
					@Override
					public void run() {
						ConnectionChangeListener listener = AdHocNetworkManager.getInstance().getConnectionChangedListener();
						if (listener != null) {
							listener.onConnectionChanged(status);
						}
					}
				});
			}
		}

		@Override
		public void onServiceClosed(int reason) {
			synchronized (handler) {
				// A closed service is reported as a synthetic command carrying the CLASS_PREPARE
				// activity type, so the command listener handles it like a received broadcast.
				final NetworkMessage nm = new NetworkMessage();
				nm.setActivityType(ActType.CLASS_PREPARE.getCode());

				IcrLog.logTaggedDebugFile(logTags, "服务关闭回调, 模拟接收200广播");

				handler.post(new Runnable() {
					@Override
					public void run() {
						CommandReceiveListener commandListener = AdHocNetworkManager.getInstance().getCommandReceivedListener();
						if (commandListener != null) {
							// Session id -1 marks the message as locally generated rather than
							// tied to a real session.
							commandListener.onCommandReceived(-1L, nm);
						}
					}
				});
			}
		}

		@Override
		public IBinder asBinder() {
			// Returns the stub itself so the service can call back through this binder.
			return netSdkCallback;
		}
	};

	/**
	 * Starts from DebugUtils and is pushed to the service on every connect; the setter changes it
	 * only while bound.
	 */
	private boolean eciDebugLogEnabled = false;

	/**
	 * Shared handler that runs every listener notification, including the delayed failures from
	 * failPendingSend.
	 */
	private Handler handler;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is started in onServiceConnected with the ip and port from DebugUtils,
			// not with the values passed to connectService.
			IcrLog.logTaggedDebugFile(logTags, "onServiceConnected 网络服务已连接 当前线程id:" + Thread.currentThread().getId());

			netSdkService = INetSdkService.Stub.asInterface(service);

			try {
				// The callback is registered before start or join so that no early connection or
				// data event is missed.
				netSdkService.setCallback(netSdkCallback);

				netSdkService.enableEciDebugLog(isEciDebugLogEnabled());

				// Three cases: not running means start it; running and connected means resync;
				// running but disconnected means join.
				if (!netSdkService.isRunning()) {
					String ip = DebugUtils.getTeacherIp();
					int port = DebugUtils.getTeacherPort();

					netSdkService.start(ip, port);

					serviceStarted = true;

					IcrLog.logTaggedDebugFile(logTags, "网络服务未运行，启动完毕");
				} else {
					IcrLog.logTaggedDebugFile(logTags, "网络服务已运行");

					// An already connected service will not fire onConnected again, so one is
					// synthesized with an empty teacher id to bring listeners up to date.
					if (netSdkService.isConnected()) {
						netSdkService.ensureAutoReconnect();

						netSdkCallback.onConnected("");

						IcrLog.logTaggedDebugFile(logTags, "网络已连接，模拟上报");
					} else {
						// join() on a running but disconnected service asks it to reconnect
						// without restarting it.
						netSdkService.join();
						IcrLog.logTaggedDebugFile(logTags, "网络未连接，调用join");
					}
				}
			} catch (RemoteException e) {
				IcrLog.logTaggedError(logTags, "网络服务连接失败", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			IcrLog.logTaggedDebugFile(logTags, "onServiceDisconnected 网络服务断开，可能底层崩了");

			// Clearing the binding makes every public method fall back to its not-connected branch
			// until a new onServiceConnected.
			netSdkService = null;
			serviceStarted = false;

			// 模拟断开状态
			try {
				// Synthetic failures with session 0 and code -1 let data and file listeners
				// abandon in-progress receives; -1 is neither cancel nor replace, so the data
				// listener gets onDataStart.
				netSdkCallback.onDataArriveException(0, -1, "");
				netSdkCallback.onFileArriveException(0, -1, "");
				netSdkCallback.onDisconnected("", 101);

				IcrLog.logTaggedDebugFile(logTags, "断开上报完毕");
			} catch (RemoteException e) {
				IcrLog.logTaggedError(logTags, "网络服务断开连接失败", e);
			}
		}
	};

	/**
	 * Session id to listener for sends awaiting a result; guarded by its own monitor because
	 * binder callbacks and sending threads both touch it.
	 */
	private final HashMap<Long, ChannelStateListener> pendingSendCallbacks = new HashMap<>();

	/**
	 * Reads the debug flag and handler before registering the mock subscriber, since mock events
	 * may reach the callback, which needs the handler.
	 */
	private AdHocManager() {
		eciDebugLogEnabled = DebugUtils.isEciLogEnabled();
		handler = HandlerManager.getInstance().getHandler();
		// The debug screen's mock network events come in through the same callback as real ones.
		EventBus.getDefault().register(new MockNetworkSubscriber(netSdkCallback));

		// startService keeps the service alive on its own, separate from the binding made later in
		// connectService.
		Context context = AppContextUtils.getContext();
		Intent serviceIntent = new Intent(context, NetSdkService.class);
		context.startService(serviceIntent);
	}

	public static AdHocManager getInstance() {
		return instance;
	}

	/**
	 * Uses the same ip and port source as onServiceConnected.
	 */
	public boolean connect(Context context) {
		String ip = DebugUtils.getTeacherIp();
		int port = DebugUtils.getTeacherPort();

		return connectService(context, ip, port);
	}

	/**
	 * Returns false whenever binding was only requested; the actual start or join then happens
	 * asynchronously in onServiceConnected.
	 */
	public boolean connectService(Context context, String ip, int port) {
		boolean result = false;

		if (netSdkService == null) {
			IcrLog.logTaggedDebugFile(logTags, "网络服务未连接，请求绑定");

			Intent serviceIntent = new Intent(context, NetSdkService.class);
			// BIND_AUTO_CREATE creates the service if needed; the result only reports whether
			// binding was requested.
			boolean boundResult = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

			IcrLog.logTaggedDebugFile(logTags, "网络服务绑定结果 " + boundResult);
		} else {
			try {
				// A bound service that was already started only needs join(); start() is issued
				// once per binding.
				if (serviceStarted) {
					IcrLog.logTaggedDebugFile(logTags, "服务已启动，开启网络连接");

					result = netSdkService.join();

					IcrLog.logTaggedDebugFile(logTags, "开启网络连接结果 = " + result);
				} else {
					IcrLog.logTaggedDebugFile(logTags, "服务未启动，启动之");

					result = netSdkService.start(ip, port);

					IcrLog.logTaggedDebugFile(logTags, "服务启动结果 = " + result);

					serviceStarted = true;
				}
			} catch (RemoteException e) {
				IcrLog.logTaggedError(logTags, "网络服务初始化失败", e);
			}
		}

		return result;
	}

	/**
	 * Leaves the binding in place; only the network session is released, so a later connect goes
	 * straight to join.
	 */
	public void disconnect() {
		if (netSdkService == null) {
			IcrLog.logTaggedWarn(logTags, "网络服务未连接，无需释放");
		} else {
			try {
				IcrLog.logTaggedDebugFile(logTags, "释放网络连接");

				netSdkService.disJoin();

				IcrLog.logTaggedDebugFile(logTags, "网络连接已释放");
			} catch (RemoteException e) {
				IcrLog.logTaggedError(logTags, "释放网络连接失败", e);
			}
		}
	}

	public boolean isEciDebugLogEnabled() {
		return eciDebugLogEnabled;
	}

	/**
	 * When unbound the flag is not changed, so the new value would not be applied at the next
	 * connect either.
	 */
	public void setEciDebugLogEnabled(boolean enable) {
		if (netSdkService == null) {
			IcrLog.logTaggedWarn(logTags, "网络服务未连接");
		} else {
			eciDebugLogEnabled = enable;

			try {
				IcrLog.logTaggedDebugFile(logTags, "开关网络日志 " + enable);

				netSdkService.enableEciDebugLog(enable);

				IcrLog.logTaggedDebugFile(logTags, "开关网络日志完毕");
			} catch (RemoteException e) {
				IcrLog.logTaggedError(logTags, "开关日志失败", e);
			}
		}
	}

	/**
	 * Returns the session id on success or -1 on any failure; on failure the listener is notified
	 * of it asynchronously.
	 */
	public long sendCommand(byte[] command, int timeOut, ChannelStateListener listener) {
		long sessionId = -1L;

		if (netSdkService == null) {
			IcrLog.logTaggedWarn(logTags, "网络服务未连接");

			failPendingSend(listener);
		} else if (command == null || command.length == 0) {
			IcrLog.logTaggedWarn(logTags, "指令内容为空");

			failPendingSend(listener);
		} else {
			try {
				// Only ids above zero are treated as valid.
				sessionId = netSdkService.createSessionId();

				// The listener is stored before sendCmd so that a completion callback arriving
				// before sendCmd returns can still find it.
				if (sessionId > 0) {
					synchronized (pendingSendCallbacks) {
						pendingSendCallbacks.put(sessionId, listener);
					}

					IcrLog.logTaggedDebugFile(logTags, "发送指令, size = " + command.length + "bytes, sessionId = " + sessionId + ", content = "
						+ StringUtils2.decodeUtf8(command));

					long resultSessionId = netSdkService.sendCmd(sessionId, command, timeOut);

					IcrLog.logTaggedDebugFile(logTags, "发送指令完毕, 原sessionId = " + sessionId + ", 返回的sessionId = " + resultSessionId);

					// A different id from sendCmd counts as failure: the parked listener is
					// removed and failed, and -1 is returned.
					if (resultSessionId != sessionId) {
						IcrLog.logTaggedDebugFile(logTags, "发送指令失败, 返回的sessionId不一致");

						failPendingSend(sessionId);
						sessionId = -1L;
					}
				} else {
					IcrLog.logTaggedDebugFile(logTags, "发送指令失败, 无法申请sessionId, content = " + StringUtils2.decodeUtf8(command));

					failPendingSend(listener);
				}
			} catch (Exception e) {
				// If the id was already parked the listener is failed through the map; if
				// createSessionId itself threw, sessionId is still -1 and no entry matches.
				IcrLog.logTaggedError(logTags, "发送指令异常", e);
				failPendingSend(sessionId);
				sessionId = -1L;
			}
		}

		return sessionId;
	}

	/**
	 * Sends in three stages on one session: begin with the total size, ordered chunks with their
	 * offsets, then end with the description and timeout.
	 */
	public long sendData(byte[] info, byte[] data, int timeOut, ChannelStateListener listener) {
		long sessionId = -1L;

		if (netSdkService == null) {
			IcrLog.logTaggedWarn(logTags, "网络服务未连接");

			failPendingSend(listener);
		} else if (info == null || info.length == 0) {
			IcrLog.logTaggedWarn(logTags, "数据描述为空 isNull = " + (info == null));

			failPendingSend(listener);
		} else if (data == null || data.length == 0) {
			IcrLog.logTaggedWarn(logTags, "数据内容为空 isNull = " + (data == null));

			failPendingSend(listener);
		} else {
			try {
				sessionId = netSdkService.createSessionId();

				if (sessionId > 0) {
					synchronized (pendingSendCallbacks) {
						pendingSendCallbacks.put(sessionId, listener);
					}

					IcrLog.logTaggedDebugFile(logTags, "发送数据, size = " + data.length + "bytes, sessionId = " + sessionId + ", info = "
						+ StringUtils2.decodeUtf8(info));

					// Each stage must echo the session id; checkSessionId fails the parked
					// listener on mismatch and the method returns -1 at once.
					long resultSessionId = netSdkService.sendDataBegin(sessionId, data.length);

					IcrLog.logTaggedDebugFile(logTags, "sendDataBegin  sessionId:" + sessionId + "res:" + resultSessionId);

					if (!checkSessionId(resultSessionId, sessionId)) {
						return -1L;
					}

					int chunkBegin = 0;
					while (chunkBegin < data.length) {
						// Chunks are 1,024,000 bytes; for 2,500,000 bytes the offsets are 0,
						// 1,024,000 and 2,048,000, and the last chunk is trimmed to 452,000 bytes.
						int chunkEnd = (int) (chunkBegin + 1024000L);

						if (chunkEnd > data.length) {
							chunkEnd = data.length;
						}

						// Each chunk is a new array, so the caller's buffer is never handed to the
						// service.
						byte[] chunk = Arrays.copyOfRange(data, chunkBegin, chunkEnd);

						resultSessionId = netSdkService.sendDataUpdate(sessionId, chunk, chunkBegin);

						IcrLog.logTaggedDebugFile(logTags, "sendDataUpdate sessionId:" + sessionId + "res:" + resultSessionId);

						if (!checkSessionId(resultSessionId, sessionId)) {
							return -1L;
						}

						chunkBegin = chunkEnd;
					}

					// The description goes with the final call, so the receiver gets it only after
					// all chunks.
					resultSessionId = netSdkService.sendDataEnd(sessionId, info, timeOut);

					if (checkSessionId(resultSessionId, sessionId)) {
						IcrLog.logTaggedDebugFile(logTags, "发送数据完毕, 原sessionId = " + sessionId + ", 返回的sessionId = " + resultSessionId);
						return sessionId;
					} else {
						IcrLog.logTaggedDebugFile(logTags, "sendDataEnd fail, 原sessionId = " + sessionId + ", 返回的sessionId = " + resultSessionId);
						return -1L;
					}

				} else {
					IcrLog.logTaggedDebugFile(logTags, "发送数据失败, 无法申请sessionId, info = " + StringUtils2.decodeUtf8(info));

					failPendingSend(listener);
				}
			} catch (Exception e) {
				IcrLog.logTaggedError(logTags, "发送数据异常", e);
				failPendingSend(sessionId);
				sessionId = -1L;
			}
		}

		return sessionId;
	}

	/**
	 * Shared mismatch check for the sendData stages; returns true only when the ids match.
	 */
	private boolean checkSessionId(long resultSessionId, long sessionId) {
		if (resultSessionId != sessionId) {
			IcrLog.logTaggedDebugFile(logTags, "发送数据失败, 返回的sessionId不一致");

			failPendingSend(sessionId);
			return false;
		}
		return true;
	}

	/**
	 * Removes and fails the listener still pending for sessionId, if any.
	 */
	private void failPendingSend(long sessionId) {
		// The lock covers only the removal; the notification itself is posted to the handler.
		synchronized (pendingSendCallbacks) {
			ChannelStateListener currentListener = pendingSendCallbacks.remove(sessionId);

			if (currentListener != null) {
				failPendingSend(currentListener);
			}
		}
	}

	/**
	 * Notifies through the handler 100 ms later, so the sending method returns before the listener
	 * hears of the failure.
	 */
	private void failPendingSend(final ChannelStateListener listener) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onStateChanged(false);
			}
		}, 100);
	}

	/**
	 * A null id is refused locally and never reaches the service.
	 */
	public void setTeacherId(String teacherId) {
		if (netSdkService == null) {
			IcrLog.logTaggedWarn(logTags, "网络服务未连接");
		} else if (teacherId == null) {
			IcrLog.logTaggedWarn(logTags, "教师id为空，不允许设置");
		} else {
			try {
				IcrLog.logTaggedDebugFile(logTags, "设置教师id为" + teacherId);

				netSdkService.setTeacherId(teacherId);

				IcrLog.logTaggedDebugFile(logTags, "设置教师id完毕");
			} catch (RemoteException e) {
				IcrLog.logTaggedError(logTags, "设置教师id异常", e);
			}
		}
	}

	/**
	 * Returns -1 when unbound or when the remote call fails, so -1 cannot be told apart from a
	 * real timestamp.
	 */
	public long getCurrentTimeStamp() {
		long currentTimeStamp = -1L;

		if (netSdkService == null) {
			IcrLog.logTaggedWarn(logTags, "网络服务未连接");
		} else {
			try {
				currentTimeStamp = netSdkService.getCurrentTimeStamp();
			} catch (RemoteException e) {
				IcrLog.logTaggedError(logTags, "获取自组网时间戳异常", e);
			}
		}

		return currentTimeStamp;
	}

	/**
	 * Called from the data and file begin callbacks when a listener rejects a session it was told
	 * had been accepted.
	 */
	public void cancelReceive(long sessionId) {
		if (netSdkService == null) {
			IcrLog.logTaggedWarn(logTags, "网络服务未连接");
		} else {
			try {
				IcrLog.logTaggedDebugFile(logTags, "取消接收, sessionId = " + sessionId);

				netSdkService.cancelReceive(sessionId);

				IcrLog.logTaggedDebugFile(logTags, "取消接收完毕");
			} catch (RemoteException e) {
				IcrLog.logTaggedError(logTags, "取消接收失败", e);
			}
		}
	}

}
