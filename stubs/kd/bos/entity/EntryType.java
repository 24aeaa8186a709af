// Stand-in for the platform's kd.bos.entity.EntryType: the type of an entry's rows, kept in the entry's table keyed by FEntryId.
package kd.bos.entity;


public class EntryType extends EntityType {
}
