// Stand-in for the platform's kd.bos.mservice.runmode.RunModeService: the run-mode caches (none in the stand-in).
package kd.bos.mservice.runmode;

public class RunModeService {

    public void removeCache(String type) {
    }
}
