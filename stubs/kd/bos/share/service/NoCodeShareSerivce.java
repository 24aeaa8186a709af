// Stand-in for the platform's kd.bos.share.service.NoCodeShareSerivce: the share service; share records are kept in the
// database (entity bos_svc_share, stubs/kd/bos/entity/entities.json).
package kd.bos.share.service;

import java.util.Date;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.share.NoCodeShare;

public class NoCodeShareSerivce {

    private static final String SHARE = "bos_svc_share";

    /** Records the share and returns its link: "/share/{id}_{token}" under the shared page's site. */
    public String share(NoCodeShare config) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(SHARE);
        String token = UUID.randomUUID().toString().replace("-", "");
        row.set("url", config.getUrl());
        row.set("context", config.getContext());
        row.set("sharetime", new Date(config.getShareTime()));
        row.set("expiretime", new Date(config.getExpireTime()));
        row.set("state", config.getState());
        row.set("token", token);
        SaveServiceHelper.save(new DynamicObject[]{row});
        config.setId(row.getString("id"));
        return "/nocode/share/" + config.getId() + "_" + token;
    }

    /** The share of an id (the part of a share link before "_"), or null. */
    public NoCodeShare getShare(String id) {
        DynamicObject row = id == null || !id.matches("\\d+") ? null : BusinessDataServiceHelper.loadSingle(Long.parseLong(id), SHARE);
        if (row == null) {
            return null;
        }
        NoCodeShare share = new NoCodeShare();
        share.setId(row.getString("id"));
        share.setUrl(row.getString("url"));
        share.setContext(row.getString("context"));
        share.setShareTime(row.getDate("sharetime").getTime());
        share.setExpireTime(row.getDate("expiretime").getTime());
        share.setState(row.getString("state"));
        return share;
    }
}
