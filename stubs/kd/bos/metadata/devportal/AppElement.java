// Stand-in for the platform's app element of an app's metadata: the app's version.
package kd.bos.metadata.devportal;

public class AppElement {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
