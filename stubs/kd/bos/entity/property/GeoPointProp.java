// Stand-in for the platform's kd.bos.entity.property.GeoPointProp: a location field.
package kd.bos.entity.property;

public class GeoPointProp extends TextProp {
}
