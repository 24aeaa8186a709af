// Stand-in for the platform's kd.bos.entity.SubEntryType: the type of the rows of an entry inside an entry row.
package kd.bos.entity;

public class SubEntryType extends EntryType {
}
