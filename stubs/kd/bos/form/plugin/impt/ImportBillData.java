// Stand-in for the platform's kd.bos.form.plugin.impt.ImportBillData: one bill parsed from rows startIndex..endIndex of an import file.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private ImportEntityMapping entityMapping;
    private int dataIndex;
    private int startRowIndex;
    private int emptyRowNum;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping entityMapping) {
        this(data, startIndex, endIndex);
        this.entityMapping = entityMapping;
    }

    public JSONObject getData() { return data; }
    public int getStartIndex() { return startIndex; }
    public int getEndIndex() { return endIndex; }
    public ImportEntityMapping getEntityMapping() { return entityMapping; }
    public boolean isEmpty() { return data == null || data.isEmpty(); }
    public void setDataIndex(int dataIndex) { this.dataIndex = dataIndex; }
    public void setStartRowIndex(int startRowIndex) { this.startRowIndex = startRowIndex; }
    public void setEmptyRowNum(int emptyRowNum) { this.emptyRowNum = emptyRowNum; }
}
