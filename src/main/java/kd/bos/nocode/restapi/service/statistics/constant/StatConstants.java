/*
 * Holds the map keys fieldName, panelType and details shared by the statistics code; the class
 * cannot be instantiated.
 */
package kd.bos.nocode.restapi.service.statistics.constant;

public final class StatConstants {

    private StatConstants() {}

    public static final String FIELD_NAME = "fieldName";
    public static final String PANEL_TYPE = "panelType";
    public static final String DETAILS = "details";

}
