// Stand-in for the platform's kd.bos.dataentity.metadata.IMetadata: named metadata.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();

    /** The name in the database (table or column). */
    String getAlias();
}
