/*
 * Implements ConfigSink with empty bodies, so every key setting, override, removal or bulk put is
 * accepted and discarded.
 */
package com.nd.eci.sdk.api.impl;

import com.nd.eci.sdk.api.ConfigSink;

import java.util.Map;

public class ConfigSinkStub implements ConfigSink
{
  @Override
  public void removeKey(String name) {
  }

  @Override
  public void setKey(String name, int available) {
  }

  @Override
  public void setOverride(String override_url, int code) {
  }

  @Override
  public void putAll(Map m_configs) {
  }
}
