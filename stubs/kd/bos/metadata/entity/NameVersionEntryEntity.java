// Stand-in for the platform's kd.bos.metadata.entity.NameVersionEntryEntity.
package kd.bos.metadata.entity;

public class NameVersionEntryEntity<T> extends EntryEntity<T> {
}
