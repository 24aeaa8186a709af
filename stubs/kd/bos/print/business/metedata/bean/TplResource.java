// Stand-in for the platform's kd.bos.print.business.metedata.bean.TplResource: a print template resource (e.g. a font file).
package kd.bos.print.business.metedata.bean;

import java.util.Date;

public class TplResource {
    private long rcId;
    private byte[] data;
    private String url;
    private String filename;
    private String powerscope;
    private String type;
    private String filetype;
    private String printtplid;
    private long creatorid;
    private Date createtime;
    private int filesize;

    public long getRcId() { return rcId; }
    public void setRcId(long rcId) { this.rcId = rcId; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
    public void setUrl(String url) { this.url = url; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public void setPowerscope(String powerscope) { this.powerscope = powerscope; }
    public void setType(String type) { this.type = type; }
    public void setFiletype(String filetype) { this.filetype = filetype; }
    public void setPrinttplid(String printtplid) { this.printtplid = printtplid; }
    public void setCreatorid(long creatorid) { this.creatorid = creatorid; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
    public void setFilesize(int filesize) { this.filesize = filesize; }
}
