// Stand-in for the WeChat SDK (a share service, not rebuilt): the send request.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req {
		public String transaction;
		public WXMediaMessage message;
	}
}
