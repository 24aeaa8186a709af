// Stand-in for the platform's kd.bos.entity.DBVersion: the version stamp given to new apps and metadata.
package kd.bos.entity;

public class DBVersion {

    private DBVersion() {
    }

    /** A new version stamp: the current time in milliseconds. */
    public static String getVer() {
        return String.valueOf(System.currentTimeMillis());
    }
}
