package kd.bos.nocode.restapi.service.wf;

import java.util.List;

import kd.bos.nocode.restapi.service.wf.impl.NoCodeMessageServiceImpl;
import kd.bos.nocode.restapi.service.wf.pojo.MessageInfo;

public interface NoCodeMessageService {

    static NoCodeMessageService create() {
        return new NoCodeMessageServiceImpl();
    }

    /**
     * 获取全部消息
     *
     * @param userId   用户ID
     * @param pageNo   页码
     * @param pageSize 每页条数
     * @return 消息列表
     */
    List<MessageInfo> getAllMessage(long userId, int pageNo, int pageSize);

    /**
     * 获取全部消息总条数
     *
     * @param userId 用户ID
     * @return count
     */
    long countAllMessage(long userId);

    /**
     * 获取未读消息总条数
     *
     * @param userId 用户ID
     * @return count
     */
    long countUnreadMessage(long userId);

    /**
     * 更新消息为已读
     *
     * @param messageIds 消息ID
     */
    void setMessageReaded(List<String> messageIds);

}
