package com.base.datacollect;

/**
 * 请求时附带的采集参数
 */
public interface IDataCollect {

	/**
	 * GET时接在URL后,POST时写在提交数据后
	 */
	String getParam();
}
