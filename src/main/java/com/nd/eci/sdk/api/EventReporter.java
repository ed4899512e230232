/*
 * Declares the callbacks a component uses to announce its lifecycle and send results, with no
 * behaviour of its own. The methods fall into three groups by prefix: notify methods take no
 * argument or one int, report methods take a long first argument, and update methods take a long
 * time tick first. Every method returns void, so no callback can pass anything back to the caller.
 */
package com.nd.eci.sdk.api;

import java.util.List;
import java.util.Map;

/**
 * 状态事件通知接口
 */
public interface EventReporter {
  public void notifyStart();

  public void reportCounter(long cid, int rtype, int wtype);

  public void reportTextCode(long cid, int rtype, String url);

  public void reportName(long cid, String rtype);

  public void reportDetail(long cid, String reason, int enum_reportHitReason,
      String extra);

  public void reportBlob(long cid, String source, String extra,
      byte[] blob, int b);

  public void reportData(long cid, String extra, byte[] data);

  public void reportDataCode(long cid, String blob, byte[] sdp, int resolutionIpv4);

  public void notifyCode(int code);

  /**
   * The List and Map parameters are raw types, so callers and implementations must agree on their
   * element types outside the compiler.
   */
  public void reportLists(long cid, List resolveRes,
      List resolveCodes, int useTime);

  public void reportMap(long cid, Map sentPacketInV4);

  public void reportBytes(long cid, byte[] session);


  public void notifyStop();

  public void notifyFailure(int code);

  public void updateName(long time_tick, String string);

  public void updateData(long time_tick, String string, byte[] bytes);

  public void updateBytes(long time_tick, byte[] bytes);

  public void updateTextCode(long time_tick, int localrtp, String localip);

  public void updateCounter(long time_tick, int up, int down);

  public void notifyResult(int session_id);
}
