/*
 * Plain setter-filled holder. SoundClipActivity fills it after a successful cut and hands it to
 * DIYDBOperator.addDownloadRing.
 */
package com.rentevan.sound.bean;

/**
 * A ring made from a local song: its title, kind (type), duration in seconds and file path (url).
 */
public class DIYRingInfo {
    private String title;
    /**
     * Filled from the save dialog's arg1.
     */
    private int type;
    private int duration;
    /**
     * The absolute path of the cut file.
     */
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
