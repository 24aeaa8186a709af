// Stand-in for the platform's kd.bos.entity.property.OrgProp: a reference to an organisation (bos_org).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
