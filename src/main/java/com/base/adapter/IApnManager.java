package com.base.adapter;

/**
 * 不同机型的APN访问
 */
public interface IApnManager {

	/**
	 * @return 当前APN的content uri,没有时为null
	 */
	String getApnURI();
}
