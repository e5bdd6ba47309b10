// Stand-in for the WeChat SDK (a share service, not rebuilt): only the member the app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean sendReq(SendMessageToWX.Req req);
}
