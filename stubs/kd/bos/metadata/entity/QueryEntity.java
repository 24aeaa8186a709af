// Stand-in for the platform's kd.bos.metadata.entity.QueryEntity: the root entity of a query object.
package kd.bos.metadata.entity;

public class QueryEntity<T> extends MainEntity<T> {
}
