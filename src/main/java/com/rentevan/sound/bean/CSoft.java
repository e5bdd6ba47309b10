/*
 * Holds one software entry as a plain mutable record. Every catalogue field is a String,
 * defaulting to "0" for numeric-looking fields and to empty text otherwise, so these getters
 * return non-null values unless a setter stores null. The list parser creates one instance per
 * kind element and fills it through the setters as child elements close. The local file path and
 * icon start as null.
 */
package com.rentevan.sound.bean;

import android.graphics.drawable.Drawable;

public class CSoft
{
    private String m_title = "";
    private String m_size = "0";
    private String m_ver = "";
    private String m_verCode = "0";
    private String PackageName = "";
    private String SoftID = "";
    private String Grade = "0";
    private String IcoUrl = "";
    /**
     * The list parser sets this from the most recent count element read before the entry's kind
     * element closed, so entries from one response can share the same figure.
     */
    private String Count = "0";
    private String LocalVer = "";
    private String Content = "";
    /**
     * The list parser can fill this twice: first with a link built from the soft ID when softid
     * closes, then with the url element's text if that element closes later in the same entry.
     */
    private String URL = "";
    private String Money = "";
    private String Language = "";
    private String ImageUrl = "";
    /**
     * Inside this class the name System resolves to this field rather than java.lang.System, so
     * any use of the platform class here must be fully qualified.
     */
    private String System = "";//系统要求
    
    private String time = "";
    private String localFilePath;
    private Drawable iconDrawable;
    
	public String getTitle() {
		return m_title;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getLocalFilePath() {
		return localFilePath;
	}
	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}
	public Drawable getIconDrawable() {
		return iconDrawable;
	}
	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}
	public void setTitle(String m_title) {
		this.m_title = m_title;
	}
	public String getSize() {
		return m_size;
	}
	public void setSize(String m_size) {
		this.m_size = m_size;
	}
	public String getVer() {
		return m_ver;
	}
	public void setVer(String m_ver) {
		this.m_ver = m_ver;
	}
	public String getPackageName() {
		return PackageName;
	}
	public void setPackageName(String packageName) {
		PackageName = packageName;
	}
	public String getSoftID() {
		return SoftID;
	}
	public void setSoftID(String softID) {
		SoftID = softID;
	}
	public String getGrade() {
		return Grade;
	}
	public void setGrade(String grade) {
		Grade = grade;
	}
	public String getIcoUrl() {
		return IcoUrl;
	}
	public void setIcoUrl(String icoUrl) {
		IcoUrl = icoUrl;
	}
	public String getVerCode() {
		return m_verCode;
	}
	public void setVerCode(String m_verCode) {
		this.m_verCode = m_verCode;
	}
	public String getCount() {
		return Count;
	}
	public void setCount(String count) {
		Count = count;
	}
	public String getLocalVer() {
		return LocalVer;
	}
	public void setLocalVer(String localVer) {
		LocalVer = localVer;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public String getURL() {
		return URL;
	}
	public void setURL(String uRL) {
		URL = uRL;
	}
	public String getMoney() {
		return Money;
	}
	public void setMoney(String money) {
		Money = money;
	}
	public String getLanguage() {
		return Language;
	}
	public void setLanguage(String language) {
		Language = language;
	}
	public String getImageUrl() {
		return ImageUrl;
	}
	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}
	public String getSystem() {
		return System;
	}
	public void setSystem(String system) {
		System = system;
	}

}
