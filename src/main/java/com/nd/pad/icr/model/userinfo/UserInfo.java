/*
 * Mutable user profile returned inside a login response: ids, nick and real names, a user type,
 * class and seat details, a token and a picture reference. Every field is a String except
 * userType, which is an int. Fields start null and userType 0. Values change only through the
 * setters, and nothing here validates them or fills in defaults.
 */
package com.nd.pad.icr.model.userinfo;

public class UserInfo {
    // 用户id
    private String userId;
    
    // 用户呢称
    private String nickName;
    
    // 真是姓名
    private String realName;
    
    // 用户类别
    private int userType;
    
    // 班级名
    private String groupName;
    
    // 学号/工号
    private String orgUserCode;
    
    // 性别
    private String orgSex;
    
    // 班级id
    private String classId;
    
    // 获取的token
    private String token;
    
    // 用户头像
    private String pic;
    
    // 座位号
    private String seatNumber;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public int getUserType() {
        return userType;
    }

    /**
     * Any int is stored; this class gives no meaning to particular userType values.
     */
    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getOrgUserCode() {
        return orgUserCode;
    }

    public void setOrgUserCode(String orgUserCode) {
        this.orgUserCode = orgUserCode;
    }

    public String getOrgSex() {
        return orgSex;
    }

    public void setOrgSex(String orgSex) {
        this.orgSex = orgSex;
    }

    public String getClassId() {
        return classId;
    }

    /**
     * The class id is kept as text, so 007 and 7 are different values here.
     */
    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    /**
     * The seat number is a String, so comparing values directly puts 10 before 9; convert to a
     * number first if seats must be ordered.
     */
    public String getSeatNumber() {
        return seatNumber;
    }

    public void setSeatNumber(String seatNumber) {
        this.seatNumber = seatNumber;
    }
    
}
