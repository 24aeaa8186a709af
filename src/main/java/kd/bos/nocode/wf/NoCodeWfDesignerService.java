package kd.bos.nocode.wf;

/**
 * 无代码流程设计器服务（平台按名调用）
 */
public interface NoCodeWfDesignerService {

    /**
     * 流程设计器的领域模型（元素类别、元素及其属性）JSON
     */
    String getWfDomainModel();
}
