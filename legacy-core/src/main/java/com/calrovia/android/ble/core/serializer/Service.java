package com.calrovia.android.ble.core.serializer;

/**
 * ble服务枚举
 */
enum Service {
	/**
	 * 协议服务
	 */
	PROTOCOL;
}
