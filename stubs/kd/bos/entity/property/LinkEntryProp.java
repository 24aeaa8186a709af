// Stand-in for the platform's kd.bos.entity.property.LinkEntryProp: the entry linking a bill to its source bills.
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
