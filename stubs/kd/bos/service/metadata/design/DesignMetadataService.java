// Stand-in for the platform's kd.bos.service.metadata.design.DesignMetadataService: the designer's metadata service.
package kd.bos.service.metadata.design;

public interface DesignMetadataService {

    /** The domain model (designer toolbox) of a model type, as JSON. */
    String getDomainModel(String modelType);
}
