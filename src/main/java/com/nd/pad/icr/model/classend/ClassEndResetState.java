/*
 * Holds one flag saying whether state should be reset after class ends; like any Java boolean
 * field it starts false until setNeedToReset is called.
 */
package com.nd.pad.icr.model.classend;

/**
 * 下课后是否需要重置状态
 */
public class ClassEndResetState {

	
	private boolean needToReset;
	

	public boolean getNeedToReset() {
		return needToReset;
	}

	public void setNeedToReset(boolean needToReset) {
		this.needToReset = needToReset;
	}
}
