// Stand-in for the platform's kd.bos.service.TimeService: the server's clock.
package kd.bos.service;

import java.util.Date;

public class TimeService {

    public Date now() {
        return new Date();
    }
}
