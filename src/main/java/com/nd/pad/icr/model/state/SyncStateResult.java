/*
 * Lists three sync outcomes, and toString returns each one's message instead of the constant name.
 */
package com.nd.pad.icr.model.state;

/**
 * <p/>
 * 标签<定义状态同步结果>
 * </p>
 */
public enum SyncStateResult {

    SUCCESS("恢复成功"), NEED_CALLBACK("需要回调"), FAIL("恢复失败");

    private String message;

    SyncStateResult(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return this.message;
    }
}
