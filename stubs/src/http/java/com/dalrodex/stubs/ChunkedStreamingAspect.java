/*
 * Stand-in for Android's HttpURLConnection behaviour, for the tests only: the Facebook SDK calls
 * setChunkedStreamingMode(0) on its requests, which an Android phone allows on a GET and the JDK's
 * HttpURLConnection refuses. Woven into the SDK at test-compile, this skips that call.
 */
package com.dalrodex.stubs;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class ChunkedStreamingAspect {

	/**
	 * Requests go unchunked here, where Android would stream them chunked.
	 */
	@Around("call(void java.net.HttpURLConnection.setChunkedStreamingMode(int)) && within(com.facebook..*)")
	public void skipChunkedStreamingMode() {
	}
}
