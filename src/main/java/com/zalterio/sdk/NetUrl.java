package com.zalterio.sdk;

public class NetUrl {
	/**
	 * Three base server addresses. Only UrlTest is used by the request code here.
	 */
	public static final String UrlTest = "http://testapi.mediacloud-cn.example";// 测试
	public static final String UrlDemo = "http://demoapi.mediacloud-cn.example";//示范
	public static final String Url = "http://api.mediacloud.example";//正式接口
}
