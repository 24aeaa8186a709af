// Stand-in for the platform's kd.bos.entity.property.NameVersionEntryProp: the name-version entry of a form.
package kd.bos.entity.property;

public class NameVersionEntryProp extends EntryProp {
}
