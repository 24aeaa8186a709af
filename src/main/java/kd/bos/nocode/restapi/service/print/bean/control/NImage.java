/*
 * An image control: the NBaseControl fields plus an image margin and the image content held as a
 * base64 string.
 */
package kd.bos.nocode.restapi.service.print.bean.control;

public class NImage extends NBaseControl {
	private String imgMargin;
	private String base64;

	public String getImgMargin() {
		return imgMargin;
	}

	public void setImgMargin(String imgMargin) {
		this.imgMargin = imgMargin;
	}

	public String getBase64() {
		return base64;
	}

	public void setBase64(String base64) {
		this.base64 = base64;
	}
}
