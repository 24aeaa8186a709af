/*
 * Holds how an image field is printed: its type and how many images go on each row.
 */
package kd.bos.nocode.restapi.service.print.datasource;

/**
 * 图片字段的打印设置：类型（headImage 单据头图片字段，staticImage 模板里的静态图片）与每行图片数。
 */
public class ImageFieldSetting {

    private String type;
    private int colSize;

    public ImageFieldSetting(String type, int colSize) {
        this.type = type;
        this.colSize = colSize;
    }

    public String getType() {
        return type;
    }

    public int getColSize() {
        return colSize;
    }

    /**
     * Only the per-row count can change after construction; the type is fixed.
     */
    public void setColSize(int colSize) {
        this.colSize = colSize;
    }
}
