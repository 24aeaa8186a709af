// Stand-in for the platform's kd.bos.metadata.deploy.DeployFile: one file of a metadata deployment package.
package kd.bos.metadata.deploy;

public class DeployFile {

    private final String fileName;
    private final String fileContent;
    private final String modelType;

    public DeployFile(String fileName, String fileContent, String modelType) {
        this.fileName = fileName;
        this.fileContent = fileContent;
        this.modelType = modelType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public String getModelType() {
        return modelType;
    }
}
