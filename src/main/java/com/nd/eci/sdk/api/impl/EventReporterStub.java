/*
 * Implements EventReporter with empty bodies, so every notification, report and update it receives
 * has no effect. It stores nothing and forwards nothing, keeps no state, and needs no particular
 * order of calls. This makes it usable wherever a reporter must be passed but nothing should
 * happen with the events.
 */
package com.nd.eci.sdk.api.impl;

import com.nd.eci.sdk.api.EventReporter;

import java.util.List;
import java.util.Map;

/**
 * The parameter names here often differ from those in EventReporter; Java matches overrides by
 * parameter types only, so the names have no effect.
 */
public class EventReporterStub implements EventReporter
{
  @Override
  public void notifyStart() {
  }

  @Override
  public void notifyCode(int possibly_forced) {
  }

  @Override
  public void notifyStop() {
  }

  @Override
  public void notifyFailure(int failure_code) {
  }

  @Override
  public void notifyResult(int session_id) {
  }

  /**
   * Array, list and map arguments are neither read nor kept, so a caller may reuse or change them
   * right after the call.
   */
  @Override
  public void reportBytes(long random,
      byte[] available_addrs) {
  }

  @Override
  public void reportMap(long random,
      Map possibly_forced) {
  }

  @Override
  public void reportDetail(long random, String reason,
      int reportHitReason, String extra) {
  }

  @Override
  public void reportName(long cid, String extra) {
  }

  @Override
  public void reportLists(long cid, List resolveRes,
      List resolveCodes, int useTime) {
  }

  @Override
  public void reportData(long random, String rtmpUrl, byte[] extra) {
  }

  @Override
  public void updateData(long random, String extra, byte[] info) {
  }

  @Override
  public void reportDataCode(long random, String blob,
      byte[] sdp, int resolutionIpv4) {
  }

  @Override
  public void reportCounter(long cid, int rtype, int wtype) {
  }

  @Override
  public void updateBytes(long time_tick, byte[] bytes) {
  }

  @Override
  public void reportTextCode(long random, int code, String url) {
  }

  @Override
  public void reportBlob(long random, String source, String extra, byte[] blob, int i) {
  }

  @Override
  public void updateCounter(long time_tick, int requested_video_bitrate,
      int video_bitrate) {
  }

  @Override
  public void updateName(long time_tick, String block) {
  }

  @Override
  public void updateTextCode(long time_tick, int i, String block2) {
  }
}
