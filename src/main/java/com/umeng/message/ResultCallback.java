/*
 * Callback receiving an error code and response text as strings.
 */
package com.umeng.message;

/**
 * 回调接口
 */
public interface ResultCallback {
	public abstract void onResult(String errorCode, String responseStr);
	
}
