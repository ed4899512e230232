/*
 * Static register/unregister hooks for activities; both bodies are empty.
 */
package com.nd.screen.util;

import android.app.Activity;

public final class ActivityRegistry {
    private ActivityRegistry(){}
    
	public static void register(Activity activity) {
	}
	
	public static void unregister(Activity activity){
	}
}
