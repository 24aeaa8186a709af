// Stand-in for the platform's kd.bos.basedata.query.BillTypeQueryHelper: the bill types of a bill (the stand-in has none).
package kd.bos.basedata.query;

public class BillTypeQueryHelper {

    private BillTypeQueryHelper() {
    }

    public static Long[] queryAllBillTypeID(String billFormId) {
        // This is always empty here; the platform looks up the form's bill types.
        return new Long[0];
    }
}
