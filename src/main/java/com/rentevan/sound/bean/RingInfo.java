/*
 * Describes one ringtone as a mutable bean with plain getters and setters. RingtoneAdapter uses
 * ringName as the play URL and as the download source. It shows titleName and author in each row,
 * searches titleName when filtering, and sends id with play statistics. count, cachePath and
 * cacheTime are public, so they can be changed directly as well as through their accessors.
 */
package com.rentevan.sound.bean;

public class RingInfo {
    private int id;// id
    private String ringName;// 铃声名字
    private String titleName;// 歌曲名字
    /**
     * The size is a long, while the download count and the play time are kept as strings, stored
     * as given without parsing.
     */
    private long ringSize;
    private String downloadtTmes;// 下载次数
    private String songTime;// 歌曲的播放时间
    private String author;// 歌曲作者
    private String gradel;
    public int count;
    public String cachePath;// 音频保存的路径
    public String cacheTime;// 音频数据的更新时间

    /**
     * Leaves every field at its default, null for strings and zero for numbers, until the setters
     * fill them in.
     */
    public RingInfo() {
    }

    /**
     * The arguments follow the field order, and all eleven are stored as passed.
     */
    public RingInfo(int id, String ringName, String titleName, long ringSize,
                    String downloadtTmes, String songTime, String author,
                    String gradel, int count, String cachePath, String cacheTime) {
        super();
        this.id = id;
        this.ringName = ringName;
        this.titleName = titleName;
        this.ringSize = ringSize;
        this.downloadtTmes = downloadtTmes;
        this.songTime = songTime;
        this.author = author;
        this.gradel = gradel;
        this.count = count;
        this.cachePath = cachePath;
        this.cacheTime = cacheTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRingName() {
        return ringName;
    }

    public void setRingName(String ringName) {
        this.ringName = ringName;
    }

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public long getRingSize() {
        return ringSize;
    }

    public void setRingSize(long ringSize) {
        this.ringSize = ringSize;
    }

    public String getDownloadtTmes() {
        return downloadtTmes;
    }

    public void setDownloadtTmes(String downloadtTmes) {
        this.downloadtTmes = downloadtTmes;
    }

    public String getSongTime() {
        return songTime;
    }

    public void setSongTime(String songTime) {
        this.songTime = songTime;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getGradel() {
        return gradel;
    }

    public void setGradel(String gradel) {
        this.gradel = gradel;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public String getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(String cacheTime) {
        this.cacheTime = cacheTime;
    }

    @Override
    public String toString() {
        // Lists all eleven fields with the string fields in single quotes; a null field prints as
        // null.
        return "RingInfo{" +
                "id=" + id +
                ", ringName='" + ringName + '\'' +
                ", titleName='" + titleName + '\'' +
                ", ringSize=" + ringSize +
                ", downloadtTmes='" + downloadtTmes + '\'' +
                ", songTime='" + songTime + '\'' +
                ", author='" + author + '\'' +
                ", gradel='" + gradel + '\'' +
                ", count=" + count +
                ", cachePath='" + cachePath + '\'' +
                ", cacheTime='" + cacheTime + '\'' +
                '}';
    }
}
