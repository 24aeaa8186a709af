// Stand-in for the platform's kd.bos.logorm.impl.ElasticFieldSync: the full-text index of log bills (none in the stand-in).
package kd.bos.logorm.impl;

public class ElasticFieldSync {

    private ElasticFieldSync() {
    }

    public static void update(String formNumber) {
    }
}
