package com.nd.smartcan.core.restful;

/**
 * HTTP 协议的状态.
 * 此状态由 HTTP 服务器发送给 HTTP 客户端.
 */
public class Status {

  /**
   * 网络连接未知错误
   */
  public static final int STATUS_UNKNOWN_ERROR = 1000;

  /**
   * 网络连接失败
   */
  public static final int STATUS_NETWORK_CONNECTION_FAILED = 1001;
  
  /**
   * 网络连接超时
   */
  public static final int STATUS_NETWORK_CONNECTION_TIMEOUT = 1002;

  /**
   * 成功状态码起始数字
   */
  private static final int STATUS_SUCCESS_BEGIN = 200;

  /**
   * 成功状态码结束数字
   */
  private static final int STATUS_SUCCESS_END = 299;

  /**
   * 客户端错误状态码起始数字
   */
  private static final int CLIENT_ERROR_BEGIN = 400;

  /**
   * 客户端错误状态码结束数字
   */
  private static final int CLIENT_ERROR_END = 499;

  /**
   * 服务器错误状态码起始数字
   */
  private static final int SERVER_ERROR_BEGIN = 500;

  /**
   * 服务器错误状态码结束数字
   */
  private static final int SERVER_ERROR_END = 599;

  /**
   * 链接层错误状态码起始数字
   */
  private static final int CONNECTOR_ERROR_BEGIN = 1000;

  /**
   * 链接层错误状态码结束数字
   */
  private static final int CONNECTOR_ERROR_END = 1099;

  /**
   * 成功状态码: 成功而且已经产生输出
   */
  public static final Status SUCCESS_OK = new Status(200);

  /**
   * 成功状态码: 请求已经被接受，但处理尚未完成
   */
  public static final Status SUCCESS_ACCEPTED = new Status(202);

  /**
   * 成功状态码: 请求已经成功并且产生了一个进入系统的新的资源
   */
  public static final Status SUCCESS_CREATED = new Status(201);

  /**
   * 成功状态码: 请求已经成功了，不需要产生新的输出
   */
  public static final Status SUCCESS_NO_CONTENT = new Status(204);

  /**
   * 客户端错误代码: 请求需要用户身份验证
   */
  public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401);

  /**
   * 客户端错误码: 服务器了解请求实体的类型，并且请求实体的内容与格式是正确的，但是由于其语义错误，仍然无法响应。
   */
  public static final Status CLIENT_ERROR_UNPROCESSABLE_ENTITY = new Status(422);

  /**
   * 客户端错误码：请求的主机名不存在,客户端本地判断
   */
  public static final Status CLIENT_ERROR_UNKNOWN_HOST = new Status(0, "没有网络抛出unknownhost的情况");

  /**
   * 链接层错误代码: 网络连接未知错误
   */
  public static final Status CONNECTOR_ERROR_UNKNOWN = new Status(1000, "网络连接未知错误");

  /**
   * 链接层错误代码: 网络连接失败
   */
  public static final Status CONNECTOR_ERROR_NETWORK_CONNECTION_FAILED = new Status(1001, "网络连接失败");
  
  /**
   * 链接层错误代码：网络连接超时
   */
  public static final Status CONNECTOR_ERROR_NETWORK_CONNECTION_TIMEOUT = new Status(1002, "网络连接超时");

  /**
   * 客户端自定义状态码
   */
  public static final int STATUS_CANCLE_BY_INTERCEPTOR = 1101;

  /**
   * 客户端自定义状态
   */
  public static final Status CUSTOMIZE_CANCLE_BY_INTERCEPTOR = new Status(1101, "请求拦截器终止请求");


  /**
   * 自定义错误码起始数字
   */
  private static final int CUSTOMIZE_BEGIN = 1100;

  /**
   * 自定义错误码结束数字
   */
  private static final int CUSTOMIZE_END = 1199;



  /**
   * 状态码
   */
  private int mCode;

  /**
   * 描述实际的错误信息
   */
  private String mDescription;


  /**
   * Description defaults to "" rather than null. setDescription can still store null later.
   */
  public Status(int aCode) {
    mCode = aCode;
    mDescription = "";
  }
  
  /**
   * @param aCode the code.
   * @param aDescription the description.
   */
  public Status(int aCode, String aDescription) {
    mCode = aCode;
    mDescription = aDescription;
  }

  /**
   * Get the code of the status.
   * 
   * @return the code.
   */
  public final int getCode() {
    return mCode;
  }

  /**
   * Set the  detail description of the status
   * @param aDescription the description.
   */
  public final void setDescription(String aDescription) {
    mDescription = aDescription;
  }

  /**
   * Get the detail description of the status
   * @return the description.
   */
  public final String getDescription() {
    return mDescription;
  }

  /**
   * Test the error type of the status.
   * 
   * @return if is a error type
   */
  public final boolean isError() {
    return isError(mCode);
  }

  /**
   * Test the success type of the status.
   * 
   * @return if is a success type
   */
  public final boolean isSuccess() {
    return isSuccess(mCode);
  }

  @Override
  public final boolean equals(Object obj) {
    // Equality compares the code alone, so new Status(422) equals
    // CLIENT_ERROR_UNPROCESSABLE_ENTITY whatever either description says.
    return obj instanceof Status && ((Status) obj).getCode() == mCode;
  }

  @Override
  public final int hashCode() {
    // The hash is taken from the decimal string of the code, so it stays consistent with equals,
    // which also looks only at the code.
    return (getCode() + "").hashCode();
  }

  /**
   * 判断是否为客户端错误
   * @param aCode 状态码
   * @return 是否为客户端错误
   */
  public static boolean isClientError(int aCode) {
    return aCode >= CLIENT_ERROR_BEGIN && aCode <= CLIENT_ERROR_END;
  }

  /**
   * 判断是否为网络层错误
   * @param aCode 状态码
   * @return 是否为网络层错误
   */
  public static boolean isConnectorError(int aCode) {
    // The range 1000 to 1099 is inclusive and covers the three connector constants 1000, 1001 and
    // 1002.
    return aCode >= CONNECTOR_ERROR_BEGIN && aCode <= CONNECTOR_ERROR_END;
  }


  /**
   * Test the error type of the status.
   * 
   * @param aCode the status code to test.
   * @return if is a error type
   */
  public static boolean isError(int aCode) {
    // All ranges are inclusive: 400–499, 500–599 and 1000–1099. Codes outside them count as
    // neither error nor success, such as 0 for unknown host or 1101 for interceptor cancel.
    return isClientError(aCode) || isServerError(aCode)|| isConnectorError(aCode);
  }

  /**
   * Test the success type of the status.
   * 
   * @param aCode the status code to test.
   * @return if is a success type
   */
  public static boolean isSuccess(int aCode) {
    // Only 200 to 299 inclusive counts as success, so 204 does and 302 does not.
    return aCode >= STATUS_SUCCESS_BEGIN && aCode <= STATUS_SUCCESS_END;
  }

  /**
   * 判断是否为服务器错误
   * @param aCode 状态码
   * @return 是否为服务器错误
   */
  public static boolean isServerError(int aCode) {
    return aCode >= SERVER_ERROR_BEGIN && aCode <= SERVER_ERROR_END;
  }

}
