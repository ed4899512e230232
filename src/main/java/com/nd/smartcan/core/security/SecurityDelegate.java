/*
 * Keeps a process-wide registry of request hooks, reached through a lazily created singleton.
 * handleBeforeSend runs every BeforeSendHandler on a request delegate in registration order.
 * doIntercept lets a keyed SendInterceptor abort a request, but only if its key is also enabled in
 * the status map. After a failure, handleError asks ErrorHandlers newest first until one reports
 * it has handled the error. calculateMACContent passes host and path to a pluggable calculator
 * through a read-only snapshot; the handler lists lock themselves, and both interceptor maps are
 * guarded by the instance monitor.
 */
package com.nd.smartcan.core.security;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ExtraErrorInfo;
import com.nd.smartcan.core.restful.LogHandler;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.core.restful.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  平台安全处理代理管理类，通过将某拦截器注册到{@link #mBeforeSendHandlers}集合，实现针对http请求的不同处理。
 */
public final class SecurityDelegate {
  @Deprecated
  public static final String DEFAULT_BEFORE_SEND_HANDLER_KEY = "DEFAULT_BEFORE_SEND_HANDLER_KEY";

  private static final String TAG = "SecurityDelegate";

  /**
   * volatile lets the double-checked locking in getInstance publish a fully constructed instance
   * to other threads.
   */
  private static volatile SecurityDelegate sInstance;

  /**
   * 通过单例模式提供此类单个实例
   *
   * @return 返回实例.
   */
  public static SecurityDelegate getInstance() {
    // The unlocked check skips synchronization once the instance exists; the second check inside
    // the lock stops two racing threads from each creating one.
    if (sInstance == null) {
      synchronized (SecurityDelegate.class) {
        if (sInstance == null) {
          sInstance = new SecurityDelegate();
        }
      }
    }
    return sInstance;
  }

  private SecurityDelegate() {
  }

  /**
   * 对关联的请求进行拦截
   *
   * @param aRequestDelegate 需要拦截的请求.
   */
  public void handleBeforeSend(IRequestDelegate aRequestDelegate) {
    // Iterating a synchronizedList requires holding its lock by hand; a handler must not add or
    // delete handlers from inside handle, because changing the list mid-loop makes the iterator
    // throw ConcurrentModificationException.
    synchronized (mBeforeSendHandlers) {
      for (BeforeSendHandler handle : mBeforeSendHandlers) {
        handle.handle(aRequestDelegate);
      }
    }
  }

  /**
   * 对关联的请求进行拦截
   */
  public void doIntercept() {
    // Holding the instance monitor stops register and unregister calls from changing either
    // HashMap during the scan.
    synchronized (this) {
      if (mSendInterceptorStatusMap.isEmpty() || mSendInterceptorMap.isEmpty()) {
        return;
      }
      // HashMap order is unspecified, so when several enabled interceptors would fire, which one
      // aborts is not fixed; the first that returns true ends the loop.
      for (String key : mSendInterceptorStatusMap.keySet()) {
        // A key counts only if its status is true and an interceptor is registered under it. The
        // status cannot be null, since statuses are stored only from primitive boolean arguments.
        if (mSendInterceptorStatusMap.get(key)
            && mSendInterceptorMap.containsKey(key)) {
          SendInterceptor interceptor = mSendInterceptorMap.get(key);
          if (interceptor == null) {
            continue;
          }
          boolean isIntercept = false;
          try {
            isIntercept = interceptor.intercept();
          } catch (Exception e) {
            LogHandler.w(TAG, "handleBeforeSend:" + e.getMessage());
          }
          if (!isIntercept) {
            continue;
          }
          LogHandler.w(TAG, "sendInterceptor:"
              + interceptor.getClass().getName()
              + " intercept the request!");
          ResourceException re =
              new ResourceException(
                  Status.CUSTOMIZE_CANCLE_BY_INTERCEPTOR);
          ExtraErrorInfo extraErrorInfo =
              new ExtraErrorInfo(
                  "CUSTOMIZE_CANCLE_BY_INTERCEPTOR",
                  Status.CUSTOMIZE_CANCLE_BY_INTERCEPTOR
                      .getDescription() + ":"
                  + interceptor.getClass().getName(), "",
                  "", "", null);
          re.setExtraErrorInfo(extraErrorInfo);
          // The ResourceException leaves unchecked although doIntercept declares nothing, so
          // callers receive status 1101 with the interceptor's class name in the extra error info.
          throw sneakyThrow(re);
        }
      }
    }
  }

  /**
   * 当出现响应错误时,交给"{@link ErrorHandler}"自己处理.<br>一般是对请求失败的情况进行处理
   *
   * @param aRequestDelegate    请求代理
   * @param aResourceException  错误异常
   * @return 是否做出相应的处理<p>0: 没有任何想要处理的<br>1: 已经处理了
   */
  public int handleError(IRequestDelegate aRequestDelegate, ResourceException aResourceException) {
    synchronized (mErrorHandlers) {
      // Walks backwards from the last-added handler, so later registrations are asked first: with
      // A then B added, B is asked first, and if B returns 0 and A returns 1 the result is 1. Any
      // value other than 1 passes the error on.
      for (int i = mErrorHandlers.size() - 1; i >= 0; i--) {
        ErrorHandler handler = mErrorHandlers.get(i);
        int rc = handler.handle(aRequestDelegate, aResourceException);
        if (rc == 1) {
          return 1;
        }
      }
      return 0;
    }
  }

  /**
   * 注册发生请求前的拦截器
   *
   * @param aBeforeSendHandler 用来构造一个BeforeSendHandler对象
   */
  public void addBeforeSendHandler(BeforeSendHandler aBeforeSendHandler) {
    if (aBeforeSendHandler != null) {
      Logger.w(TAG, "addBeforeSendHandler:" + aBeforeSendHandler.getClass().getName());
      // Null is ignored, and a handler equal to one already listed is skipped.
      if (!mBeforeSendHandlers.contains(aBeforeSendHandler)) {
        mBeforeSendHandlers.add(aBeforeSendHandler);
      }
    }
  }


  /**
   * 注册请求拦截器
   */
  public void registerSendInterceptor(String aKeyName, SendInterceptor aSendInterceptor) {
    if (aSendInterceptor != null) {
      Logger.w(TAG, "registerSendInterceptor:" + aSendInterceptor.getClass().getName());
      synchronized (this) {
        // A second registration under the same key replaces the first; the interceptor stays
        // inactive until registerSendInterceptorStatus enables that key.
        mSendInterceptorMap.put(aKeyName, aSendInterceptor);
      }
    }
  }

  /**
   * 取消已经注册的请求拦截器
   */
  public void unregisterSendInterceptor(String aKeyName) {
    synchronized (this) {
      mSendInterceptorMap.remove(aKeyName);
    }
  }

  /**
   * 注册请求状态
   */
  public void registerSendInterceptorStatus(String aKeyName, boolean aStatus) {
    synchronized (this) {
      // false keeps the key but disables its interceptor; removing the key through
      // unregisterSendInterceptorStatus disables it in the same way.
      mSendInterceptorStatusMap.put(aKeyName, aStatus);
    }
  }

  /**
   * 取消设置请求状态
   */
  public void unregisterSendInterceptorStatus(String aKeyName) {
    synchronized (this) {
      mSendInterceptorStatusMap.remove(aKeyName);
    }
  }


  /**
   * 删除请求前的拦截器
   *
   * @param aBeforeSendHandler 之前与请求关联的拦截器对象
   */
  public void deleteBeforeSendHandler(BeforeSendHandler aBeforeSendHandler) {
    if (aBeforeSendHandler != null) {
      Logger.w(TAG, "deleteBeforeSendHandler:" + aBeforeSendHandler.getClass().getName());
      mBeforeSendHandlers.remove(aBeforeSendHandler);
    }
  }


  /**
   * 添加全局异常出来对象
   *
   * @param aErrorHandler 用来构造ErrorHandler的对象
   */
  public void addErrorHandler(ErrorHandler aErrorHandler) {
    if (aErrorHandler != null) {
      Logger.w(TAG, "addErrorHandler:" + aErrorHandler.getClass().getName());
      if (!mErrorHandlers.contains(aErrorHandler)) {
        mErrorHandlers.add(aErrorHandler);
      }
    }
  }

  /**
   * 删除全局异常处理对象
   *
   * @param aErrorHandler 要删除的ErrorHandler对象
   */
  public void deleteErrorHandler(ErrorHandler aErrorHandler) {
    if (aErrorHandler != null) {
      Logger.w(TAG, "deleteErrorHandler:" + aErrorHandler.getClass().getName());
      mErrorHandlers.remove(aErrorHandler);
    }
  }

  public void setCalculateMACContent(ICalculateMACContent aCalculateMACContent) {
    String name = "null";
    if (aCalculateMACContent != null) {
      name = aCalculateMACContent.getClass().getName();
    }

    Logger.w(TAG, "setCalculateMACContent:" + name);
    // Passing null clears the calculator, after which calculateMACContent returns an empty string.
    mCalculateMACContent = aCalculateMACContent;
  }

  public String calculateMACContent(int aMethod, String aHost, String aPathAndQuery, boolean aHasBody) {
    // A missing host or path, or no calculator being set, yields an empty string rather than an
    // exception.
    if (aHost == null || aPathAndQuery == null) {
      return "";
    }

    if (mCalculateMACContent == null) {
      return "";
    }

    RequestSnapshot rs = new RequestSnapshot(aMethod, aHost, aPathAndQuery);
    return mCalculateMACContent.getMACContent(rs, aHasBody);
  }

  // 不声明受检异常而直接抛出
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    // E is inferred as RuntimeException at each throw site, and the erased cast lets the checked
    // exception pass through unchanged.
    throw (E) thrown;
  }

  /**
   * Before-send handlers in registration order; handleBeforeSend locks this list while it
   * iterates.
   */
  private List<BeforeSendHandler> mBeforeSendHandlers = Collections.synchronizedList(new ArrayList<BeforeSendHandler>());
  /**
   * On/off switch for each key, read by doIntercept and guarded by the instance monitor, like the
   * interceptor map below.
   */
  private Map<String, Boolean> mSendInterceptorStatusMap = new HashMap<String, Boolean>();
  private Map<String, SendInterceptor> mSendInterceptorMap = new HashMap<String, SendInterceptor>();
  /**
   * Error handlers, asked newest first by handleError.
   */
  private List<ErrorHandler> mErrorHandlers = Collections.synchronizedList(new ArrayList<ErrorHandler>());
  /**
   * volatile so that a calculator set on one thread is seen by calculateMACContent on other
   * threads.
   */
  private volatile ICalculateMACContent mCalculateMACContent;

  /**
   * Read-only delegate handed to the MAC calculator: setRequestHead does nothing, so the
   * calculator can read method, host and path but cannot change headers through it.
   */
  private static class RequestSnapshot implements IRequestDelegate {
    private int method;
    private String host;
    private String uri;

    public RequestSnapshot(int aMethod, String aHost, String aPathAndQuery) {
      method = aMethod;
      host = aHost;
      uri = aPathAndQuery;
    }

    @Override
    public int getMethod() {
      return method;
    }

    @Override
    public void setRequestHead(String aName, String aValue) {
    }

    @Override
    public String getHost() {
      return host;
    }

    @Override
    public String getURI() {
      return uri;
    }
  }
}
