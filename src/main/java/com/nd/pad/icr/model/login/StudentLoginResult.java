/*
 * Enumerates login result codes 0 to 4, each with a message, and maps a received numeric code back
 * to its constant.
 */
package com.nd.pad.icr.model.login;

/**
 * 学生登入返回结果，包含错误码和错误信息定义。
 */
public enum StudentLoginResult {
    
    SUCCESS(0, "登录成功"), FAIL_USERNAME(1, "账号不存在"), FAIL_PASSWORD(2, "密码错误"), FAIL_INVALID_SESSION_ID(3,
            "会话ID无效"), FAIL_ALREADY_LOGIN(4, "该账号已登录");
    
    // 错误码定义
    private int code;
    
    // 错误信息
    private String message;
    
    StudentLoginResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
    
    public int getCode() {
        return code;
    }
    
    public String getMessage() {
        return message;
    }
    
    /**
     * Scans values() in order and returns the first constant whose code matches. An unknown code
     * such as 5 or -1 returns null rather than throwing, so callers must check for null.
     */
    public static StudentLoginResult getResultByCode(int code) {
        StudentLoginResult[] results = StudentLoginResult.values();
        for (StudentLoginResult result : results) {
            if (result.getCode() == code) {
                return result;
            }
        }
        
        return null;
    }
}
