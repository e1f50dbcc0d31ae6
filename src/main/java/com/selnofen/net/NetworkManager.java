/*
 * Describes HTTP requests and their results for a networking layer: method codes, a Request type
 * that carries a URL, method, id, callback, content type, Base64 flag, one header and an extra
 * argument, and a Response type that holds a status code and raw bytes. The callback interface
 * receives the Request together with the bytes and status. Pending requests and an active flag are
 * shared state, and reset clears and reactivates them under stateLock.
 */
package com.selnofen.net;

import java.util.ArrayList;

public class NetworkManager {

	/**
	 * Integer method codes that are stored in Request.methodType.
	 */
	public final static int METHOD_GET = 1;
	public final static int METHOD_POST = 2;
	public final static int METHOD_PUT = 3;
	public final static int METHOD_DELETE = 4;
	public final static int METHOD_HEAD = 5;
	
	
	

	
	/**
	 * Holds stateLock so that re-enabling the flag and emptying the queue happen as one step for
	 * any code that takes the same lock; pendingRequests has no initializer here, so it may still
	 * be null.
	 */
	public final void reset()
	{
		synchronized (stateLock)
		{
			active = true;
			if (pendingRequests != null)
			pendingRequests.clear();
		}
	}

	
	/**
	 * Called with the Request that produced the data, so a single listener can tell several
	 * requests apart by id or arg1.
	 */
	public static interface OnResponseListener {
		
		/**
		 * 回调，返回请求的数据。
		 * statusCode为返回的网络状态
		 */
		public void onResponsed(Request request, byte[] content, int statusCode);
	}

	private Hook listener = new Hook() {
		
	};

	public static interface Hook {
		
		
	}


	/**
	 * A statusCode of -1 means no status was recorded; the no-argument and status-only
	 * constructors leave content null.
	 */
	public static class Response {

		public Response()
		{
			statusCode = -1;
		}
		
		
		public Response(int statusCode, byte[] content) {
			this.statusCode = statusCode;
			this.content = content;
		}

		
		public Response(int statusCode)
		{
			this.statusCode = statusCode;
		}
		public int getStatusCode() {
			return statusCode;
		}

		public byte[] getContent() {
			return content;
		}

		/**
		 * http 状态码
		 */
		public int statusCode = -1;

		/**
		 * 请求得到的内容。
		 */
		public byte[] content;
	}

	private long minIntervalMillis = 0L;
	private long lastRequestTime = 0L;
	private ArrayList<Request> pendingRequests;
	
	private Object requestLock = new Object(), responseLock = new Object(),
			stateLock = new Object();

	private int state = -1;
	private boolean active = true;

	public Object lock = new Object();

	/**
	 * The no-argument constructor sets GET and id -1, while the url-based constructors without an
	 * id leave requestId at Java's default 0 and callback at null.
	 */
	public static class Request {

		private String headerName, headerValue;
		private Object arg1;
		
		public Request() {
			this.methodType = METHOD_GET;
			requestId = -1;
		}

		
		public Request(int requestId, String url, int methodType, OnResponseListener callback) {
			this.methodType = methodType;
			this.url = url;
			this.requestId = requestId;
			this.callback = callback;
		}

		public Request(String url, int methodType, Object arg1) {
			this.methodType = methodType;
			this.url = url;
			this.arg1 = arg1;
		}

		public Request(String url, int methodType) {
			this.methodType = methodType;
			this.url = url;
		}

		/**
		 * 设置请求方式
		 */
		public void setMethodType(int methodType) {
			this.methodType = methodType;
		}

		/**
		 * 获得请求方式
		 */
		public int getMethodType() {
			return this.methodType;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			return this.url;
		}

		public void setId(int requestId) {
			this.requestId = requestId;
		}

		public int getId() {
			return this.requestId;
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		public String getContentType() {
			return this.contentType;
		}

		public void setNeedBase64(boolean needBase64) {
			this.needBase64 = needBase64;
		}

		public boolean getNeedBase64() {
			return this.needBase64;
		}

		public OnResponseListener getCallBack() {
			return callback;
		}

		/**
		 * 设置请求数据的回调
		 */
		public void setCallback(OnResponseListener callback) {
			this.callback = callback;
		}

		public void setArg1(Object arg1) {
			this.arg1 = arg1;
		}

		public Object getArg1() {
			return arg1;
		}

		// 请求的HTTP类型，GET，POST，PUT，DELETE,HEAD
		private int methodType;
		// 请求的url
		private String url;
		// 请求Id
		private int requestId;
		// 回调的接口
		private OnResponseListener callback;

		private String contentType;

		/**
		 * Base64 is on by default for every constructor and can only be turned off through
		 * setNeedBase64.
		 */
		private boolean needBase64 = true;

		/**
		 * 设置请求的头属性信息
		 * 
		 * @param name
		 *            header属性名
		 * @param value
		 *            header属性值
		 */
		public void setHeader(String name, String value) {
			// Only one header pair is stored, so a second call replaces the first name and value.
			this.headerName = name;
			this.headerValue = value;
		}

		private int retries;
	}

}
