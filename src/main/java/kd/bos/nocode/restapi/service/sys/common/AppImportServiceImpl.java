/*
 * Handles app import requests by checking that the user may create apps and then reading the
 * uploaded file path from the first data row. When "pre" is the string "true", it only previews:
 * it opens the stored attachment as a zip, parses its config.json and returns the app's name,
 * description, image and whether data is bundled. Otherwise it hands the whole request to
 * AppServiceHelper for the real import and returns the new appId as extra data.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.utils.NoCodePermHelper;

public class AppImportServiceImpl implements SaveRestApiService {

    private static final String REGEX = "/app_import";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    private static final Log logger = LogFactory.getLog(AppImportServiceImpl.class);

    @Override
    public boolean match(String path) {
        // find() matches the pattern anywhere in the path, so any path containing "/app_import" is
        // routed here, not only an exact match.
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        long start = System.currentTimeMillis();

        boolean check = NoCodePermHelper.checkUserAppCreateInNoCode();
        if(!check){
            throw new RestApiException("您没有权限创建应用");
        }
        // Only the first row of the data list is read; further rows are ignored.
        Map<String, Object> map = param.getDataList().get(0);
        Object file = map.get("file");
        if (file == null || StringUtil.isEmpty(file.toString())) {
            logger.debug("文件路径不可为空");
            throw new RestApiException("可能存在文件内容缺失等问题，请尝试重新导入");
        }

        // Any value other than exactly the string "true", including "TRUE" or a missing key, runs
        // the full import instead of the preview.
        String pre = (String) map.getOrDefault("pre", "false");
        RestApiSaveResult result = new RestApiSaveResult();
        if ("true".equals(pre)) {
            preImportApp(file.toString(), result);
        } else {
            // The full import receives the whole request parameter, not just the file path checked
            // above.
            String appId = AppServiceHelper.importAppFromZip(param);
            result.setExtra(Maps.of("appId", appId));
        }

        RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
        response.setData(result);
        return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
    }

    private void preImportApp(String path, RestApiSaveResult result) {
        try {
            FileService service = FileServiceFactory.getAttachmentFileService();
            try (InputStream in = service.getInputStream(path);
                 ZipInputStream zis = new ZipInputStream(in)) {
            JSONObject config = null;
            // Every entry is scanned, and only one named exactly "config.json" at the zip root
            // counts, so "app/config.json" is skipped; if several match, the last one parsed wins.
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                if (!entry.isDirectory() && "config.json".equals(entry.getName())) {
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        int len;
                        // read() returns -1 at the end of the current entry, which stops the copy
                        // without reading into the next entry.
                        while ((len = zis.read(buffer)) > 0) {
                            bos.write(buffer, 0, len);
                        }
                        config = JSONObject.parseObject(bos.toString("UTF-8"));
                    }
                }
            }
            if (config == null) {
                throw new RestApiException("可能存在文件内容缺失等问题，请尝试重新导入");
            }
            Map<String, Object> row = new HashMap<>();
            String appName = config.getString("appName");
            row.put("name", appName);
            String desc = config.getString("description");
            row.put("description", desc);
            String image = config.getString("image");
            row.put("image", image);
            // Only the presence of the "datas" key is tested, so "datas": null still reports
            // withData as true.
            boolean withData = config.containsKey("datas");
            row.put("withData", withData);
            result.setExtra(row);
            }
        } catch (Exception e) {
            logger.warn(e);
            throw new RestApiException("可能存在文件内容缺失等问题，请尝试重新导入");
        }
    }

}
