package com.base.adapter;

/**
 * 不同机型的电话信息
 */
public interface ITelephoneManager {

	/**
	 * @return imei
	 */
	String getDeviceId();

	/**
	 * @return imsi
	 */
	String getSubscriberId();
}
