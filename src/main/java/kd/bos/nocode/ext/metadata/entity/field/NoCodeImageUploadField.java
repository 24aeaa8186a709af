/*
 * Image field holding the allowed image types and the size limit.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.nocode.ext.property.NoCodeImageProp;

/**
 * 无代码图片字段：允许的图片类型（jpg 0, jpeg 1, png 2, gif 3，逗号分隔）与大小上限（MB）
 */
public class NoCodeImageUploadField extends AbstractNoCodeField<NoCodeImageProp> {

    /**
     * The default allows all four listed types.
     */
    private String imageFileType = "0,1,2,3";
    /**
     * The default limit is 10 MB.
     */
    private int maxImgSize = 10;

    public String getImageFileType() {
        return imageFileType;
    }

    public void setImageFileType(String imageFileType) {
        this.imageFileType = imageFileType;
    }

    public int getMaxImgSize() {
        return maxImgSize;
    }

    public void setMaxImgSize(int maxImgSize) {
        this.maxImgSize = maxImgSize;
    }

    @Override
    public NoCodeImageProp createDynamicProperty() {
        return new NoCodeImageProp();
    }
}
