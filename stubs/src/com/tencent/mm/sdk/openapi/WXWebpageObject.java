// Stand-in for the WeChat SDK (a share service, not rebuilt): a shared web page.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
