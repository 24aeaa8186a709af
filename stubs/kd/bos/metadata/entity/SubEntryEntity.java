// Stand-in for the platform's kd.bos.metadata.entity.SubEntryEntity.
package kd.bos.metadata.entity;

public class SubEntryEntity<T> extends EntryEntity<T> {
}
