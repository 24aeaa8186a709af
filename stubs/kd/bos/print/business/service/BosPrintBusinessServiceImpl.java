// Stand-in for the platform's kd.bos.print.business.service.BosPrintBusinessServiceImpl: keeps print resources in the file service.
package kd.bos.print.business.service;

import java.io.ByteArrayInputStream;
import java.util.List;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.print.business.metedata.bean.TplResource;

public class BosPrintBusinessServiceImpl {

    /** 资源文件存入文件服务：printresource/{模板id}/{资源id}/{文件名} */
    public void saveTplResources(String tplId, List<TplResource> resources) {
        for (TplResource resource : resources) {
            String path = "printresource/" + tplId + "/" + resource.getRcId() + "/" + resource.getFilename();
            FileServiceFactory.getAttachmentFileService().upload(
                    new FileItem(resource.getFilename(), path, new ByteArrayInputStream(resource.getData())));
        }
    }
}
