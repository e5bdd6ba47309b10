/*
 * A Gson target for the update check. Only data is mapped here, and every field stays null when
 * the JSON lacks it.
 */
package com.rentevan.sound.bean;

/**
 * The update check's JSON, read with Gson: {"status":…,"data":{"versionCode","version","updateLog","download"}}.
 * status is read on its own with JSONObject.
 */
public class UpDataInfo {
    /**
     * Null if the response has no data object, so callers must check before reading.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * A String as received, so comparing it with the app's version needs a numeric parse.
         */
        private String versionCode;
        private String version;
        private String updateLog;
        private String download;

        public String getVersionCode() {
            return versionCode;
        }

        public String getVersion() {
            return version;
        }

        public String getUpdateLog() {
            return updateLog;
        }

        public String getDownload() {
            return download;
        }
    }
}
