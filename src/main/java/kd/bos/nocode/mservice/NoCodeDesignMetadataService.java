package kd.bos.nocode.mservice;

/**
 * 无代码设计器的元数据服务
 */
public interface NoCodeDesignMetadataService {

    /**
     * 领域模型（设计器的控件箱）；无代码模型且指定了目标表单时，附加目标应用内单据的关联控件
     */
    String getNoCodeDomainModel(String modelType, String targetFormId);
}
