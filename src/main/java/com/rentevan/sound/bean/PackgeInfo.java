/*
 * Wraps a single package name in a mutable value object whose toString prints it as
 * PackgeInfo{packageName='...'}.
 */
package com.rentevan.sound.bean;

public class PackgeInfo {
    private String packageName;

    public PackgeInfo(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "PackgeInfo{" +
                "packageName='" + packageName + '\'' +
                '}';
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
