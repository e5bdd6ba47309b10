// Stand-in for the Umeng share SDK (a share service, not rebuilt): the platforms the app names, with
// the package of the client app each one needs.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN("com.tencent.mm"), WEIXIN_CIRCLE("com.tencent.mm"), QQ("com.tencent.mobileqq"), QZONE("com.tencent.mobileqq");

	public final String clientPackage;

	SHARE_MEDIA(String clientPackage) {
		this.clientPackage = clientPackage;
	}
}
