package com.nd.eci.sdk.api;

import java.util.Map;

/**
 * 配置接口
 */
public interface ConfigSink
{
  /**
   * 设置参数
   *
   * @param sKey   key
   * @param i32Val int value
   */
  public abstract void setKey(String sKey, int i32Val);

  /**
   * 移除预设的key
   *
   * @param sKey key
   */
  public abstract void removeKey(String sKey);

  /**
   * @param m_code map: <String, int>
   */
  public abstract void putAll(Map m_code);

  /**
   * Takes the same key and int value pair as setKey.
   */
  public abstract void setOverride(String sKey, int i32Val);
}
