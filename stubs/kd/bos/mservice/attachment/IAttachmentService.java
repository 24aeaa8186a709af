// Stand-in for the platform's kd.bos.mservice.attachment.IAttachmentService: the attachment settings service (by name).
package kd.bos.mservice.attachment;

import java.util.Map;

public interface IAttachmentService {

    /** forbidfiletype: 禁止的文件类型, whitelist: 允许的类型（空为不限） */
    Map<String, Object> getAttSetting();

    boolean isEncrptyPath();
}
