// Stand-in for the platform's kd.bos.entity.ca.CertRule: a signature rule (the operations that sign).
package kd.bos.entity.ca;

import java.util.ArrayList;
import java.util.List;

public class CertRule {

    private List<String> signoperate = new ArrayList<>();

    public List<String> getSignoperate() {
        return signoperate;
    }

    public void setSignoperate(List<String> signoperate) {
        this.signoperate = signoperate;
    }
}
