/*
 * Serializable bean describing one picture found in a sheet cell: its zero-based row and column
 * plus file details such as uid, name, url, size, status and upload time, all set through setters.
 */
package kd.bos.nocode.restapi.service.customimport.mapping;

import java.io.Serializable;

/**
 * 单元格内的图片信息
 */
public class PictureInformation implements Serializable {

    /**
     * 图片所在行，从0开始
     */
    private Integer curRow;

    /**
     * 图片所在列，从0开始
     */
    private Integer curCol;

    private String uid;

    private String name;

    private String url;

    /**
     * A primitive, so it reads 0 until setSize is called.
     */
    private long size;

    private String status;

    /**
     * Held as text; the format is whatever the caller sets.
     */
    private String uploadTime;

    public Integer getCurRow() {
        return curRow;
    }

    public void setCurRow(Integer curRow) {
        this.curRow = curRow;
    }

    public Integer getCurCol() {
        return curCol;
    }

    public void setCurCol(Integer curCol) {
        this.curCol = curCol;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }
}
