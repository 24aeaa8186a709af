/*
 * Seeds one print font record for the current tenant the first time this class is loaded. The
 * static initializer calls initFont, which queries bos_prt_font and returns early when a matching
 * record exists. Otherwise it generates a font id and a resource id, stores the bundled font file
 * as a template resource through saveFont, and then saves the font record that points at that
 * resource id. Callers invoke tryInitFont only to force class loading, so the work runs at most
 * once per class loader.
 */
package kd.bos.nocode.restapi.service.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.metedata.bean.ResPowerScope;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 字体初始化
 */
public class FontInit {

    private static final Log logger = LogFactory.getLog(FontInit.class);
    /**
     * Static initializers run in text order, so this field is set before the static block calls
     * initFont and saveFont uses it.
     */
    private static BosPrintBusinessServiceImpl printBusinessService = new BosPrintBusinessServiceImpl();

    static {
        initFont();
    }

    /**
     * 为了初始化一次
     */
    static void tryInitFont(){}

    /**
     * Any exception is logged at debug level and swallowed, so a failure never breaks class
     * loading. Because static initialization does not repeat, a failed seed is not retried while
     * the class stays loaded.
     */
    private static void initFont() {
        try {
            String fontName = "微软雅黑";
            String fontCode = "Microsoft YaHei";
            // The name filter is combined with a tenant-or-source filter, so a record with source
            // 1 counts as existing even when it belongs to another tenant.
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("name", "=", fontName),
                    new QFilter("tenantid", "=", RequestContext.get().getTenantId()).or(new QFilter("source", "=", "1")),
            };
            boolean exists = QueryServiceHelper.exists("bos_prt_font", qFilters);
            if (exists) {
                return;
            }
            // id keys the font record and also links the stored resource through printtplid, while
            // rcId ties the stored file to the record's rcid field.
            long id = DB.genLongId("t_svc_prtfont");
            long rcId = DB.genLongId("t_svc_printresource");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_prt_font");
            dynamicObject.set("id",id);
            dynamicObject.set("billno",id);
            dynamicObject.set("rcid",rcId);
            dynamicObject.set("source","1");
            dynamicObject.set("billstatus","B");
            dynamicObject.set("name",fontName);
            dynamicObject.set("alias",fontName);
            dynamicObject.set("number",fontCode);
            dynamicObject.set("tenantid",RequestContext.get().getTenantId());
            String fontUrl = "/printfont/msyh.ttc";
            // The file is stored before the record is saved; if storing throws, the catch skips
            // the record save.
            saveFont(id, rcId, fontUrl, "msyh.ttc");
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            logger.debug("print.FontInit.initFont success!");
        } catch (Exception e) {
            logger.debug("print.FontInit.initFont error!", e);
        }
    }

    private static void saveFont(long id, long rcId, String fontUrl, String name) throws IOException {
        try (InputStream resourceAsStream = FontInit.class.getResourceAsStream(fontUrl);) {
            TplResource resource = new TplResource();
            resource.setRcId(rcId);
            resource.setData(readBytes(resourceAsStream));
            resource.setUrl(" ");
            resource.setFilename(name);
            resource.setPowerscope(ResPowerScope.POWER_TENANT.getCode());
            resource.setType("3");
            // Takes the text after the last dot: for msyh.ttc, lastIndexOf gives 4, so
            // substring(5) yields ttc.
            resource.setFiletype(name.substring(name.lastIndexOf('.') + 1));
            resource.setPrinttplid(String.valueOf(id));
            resource.setCreatorid(RequestContext.get().getCurrUserId());
            resource.setCreatetime(new Date());
            resource.setFilesize(resource.getData().length);
            printBusinessService.saveTplResources(String.valueOf(id), Collections.singletonList(resource));
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1. It does not close the stream;
     * saveFont's try-with-resources closes it.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
}
