// Stand-in for the platform's kd.bos.metadata.entity.LinkEntryEntity.
package kd.bos.metadata.entity;

public class LinkEntryEntity<T> extends EntryEntity<T> {
}
