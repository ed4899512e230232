package com.nd.smartcan.core.security;

/**
 * Called once per registered handler, in registration order, for every outgoing request.
 */
public interface BeforeSendHandler {
	/**
	 * HTTP连接开始时会对已注册的拦截器一一调用，对于有BeforeSendHandler的项目，
     * 应该把相关代码的处理放在这个接口中（比如对HTTP HEADER的特别处理）
     * <p>
	 * @see SecurityDelegate#addBeforeSendHandler(BeforeSendHandler)
	 * @param aRequestDelegate 请求代理
	 */
	void handle(IRequestDelegate aRequestDelegate);
}
