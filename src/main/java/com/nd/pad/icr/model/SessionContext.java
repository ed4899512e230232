/*
 * Holds the mutable state of the current class session: lesson and user info, lesson and network
 * status, courseware transfer flags, the current SSID, screenshot info and VR connection info. The
 * lesson state is recomputed from lessonInfo on each read instead of being set directly. reset
 * returns every field except netConnected and vrConnectionInfo to its initial value. Only the
 * screenshot accessors lock on the instance; the other fields are read and written without
 * synchronization.
 */
package com.nd.pad.icr.model;

import com.nd.pad.icr.model.userinfo.UserInfo;
import com.nd.pad.icr.model.screen.ScreenShotInfo;
import com.nd.pad.icr.model.vr.VRResRequest;
import com.nd.pad.icr.model.waitteacher.LessonInfo;
import com.nd.pad.icr.utils.EmptyCheck;

/**
 * 存放会话相关的数据
 */
public class SessionContext {
    /**课程信息 */
    private LessonInfo lessonInfo;
    
    /** The user info. */
    private UserInfo userInfo;
    
    /** 课堂状态：0 表示在课堂会话中，1 表示不在课堂会话中，初始为1 */
    private int lessonState = 1;
    
    /**
     * 网络状态，初始为-1
     */
    private int networkStatus = -1;
    
    private boolean netConnected = false;
    
    /**
     * 课件是否已经生成
     */
	private boolean coursewareLoaded = false;
	
	/**
     * 是否需要课件传输
     */
	private boolean needTransferCourseware = false;
	
    /** 当前数据交互的ssid */
	private String currentSSID;
	
	/** 截屏信息 */
	private ScreenShotInfo screenShotInfo;
	
	/** VR连接信息 */

	private VRResRequest vrConnectionInfo;

    public VRResRequest getVrConnectionInfo() {
		return vrConnectionInfo;
	}

	public void setVrConnectionInfo(VRResRequest vrConnectionInfo) {
		this.vrConnectionInfo = vrConnectionInfo;
	}

    
    public String getCurrentSSID() {
		return currentSSID;
	}

	public void setCurrentSSID(String currentSSID) {
		this.currentSSID = currentSSID;
	}

	/**
     * Gets the user info.
     *
     * @return the user info
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Sets the user info.
     *
     * @param userInfo the new user info
     */
    public void setUserInfo(final UserInfo userInfo) {
        this.userInfo = userInfo;
    }

	public LessonInfo getLessonInfo() {
		return lessonInfo;
	}

	public void setLessonInfo(LessonInfo lessonInfo) {
		this.lessonInfo = lessonInfo;
	}
	
	/**
	 * Recomputes the state from lessonInfo and stores it in lessonState before returning it. For
	 * example, lessonInfo with a non-empty class session id gives 0, while a null lessonInfo or an
	 * empty id gives 1.
	 */
	public int getStudentCurrentLessonState(){
		this.lessonState = getCurrentState();
		return this.lessonState;
	}
	
	public boolean isNetConnected() {
		return netConnected;
	}

	public void setIsNetConnected(boolean netConnected) {
		this.netConnected = netConnected;
	}
	
	public boolean getIsCoursewareLoaded() {
		return coursewareLoaded;
	}

	public void setIsCoursewareLoaded(boolean coursewareLoaded) {
		this.coursewareLoaded = coursewareLoaded;
	}
	
	private int getCurrentState(){
		// A lessonInfo counts as an active session only when its class session id is present.
		if (lessonInfo != null && EmptyCheck.isNotEmptyString(lessonInfo.getClassSessionId())) {
			return 0;
		} else {
			return 1;
		}
	}

	public boolean isNeedTransferCourseware() {
		return needTransferCourseware;
	}

	public void setIsNeedTransferCourseware(boolean needTransferCourseware) {
		this.needTransferCourseware = needTransferCourseware;
	}

	public int getNetworkStatus() {
		return networkStatus;
	}

	public void setNetworkStatus(int networkStatus) {
		this.networkStatus = networkStatus;
	}

	public ScreenShotInfo getScreenShotInfo() {
	    // Locks on this, so a screenshot set from another thread is visible to the reader.
	    synchronized (this) {
	        return screenShotInfo;
        }
	}

	public void setScreenShotInfo(ScreenShotInfo screenShotInfo) {
	    synchronized (this) {
            this.screenShotInfo = screenShotInfo;
	    }
	}

    /** 标记是否需要清除VR资源 */
    private boolean needClearVRResource;

    public boolean isNeedClearVRResource() {
        return needClearVRResource;
    }

    public void setIsNeedClearVRResource(boolean needClearVRResource) {
        this.needClearVRResource = needClearVRResource;
    }

    /**
     * 重置会话相关的属性.
     */
    public void reset() {
        lessonInfo = null;
        userInfo = null;
        needTransferCourseware = false;
        coursewareLoaded = false;
        lessonState = 1;
        networkStatus = -1;
        currentSSID = null;
        // Goes through the setter instead of the field, so the clear takes the same lock as the
        // other screenshot access.
        setScreenShotInfo(null);
        needClearVRResource = false;
    }
    
}
