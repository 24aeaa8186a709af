/*
 * Exports form and app metadata to disk and packs export folders into zip archives.
 * expFormMetadata and expAppMetadata take the deploy files from the metadata services and write
 * each one through saveMetaFile under "<exportPath>/metadata/". Which language files get written
 * depends on the sourceType value and the isv value. The two zipFiles overloads collect the paths
 * that exist into a JSONArray and open one ZipOutputStream. compressZipFile and zipFile then walk
 * that list, recursing into folders, and turn each absolute path into an entry name by cutting it
 * at a marker such as "datamodel", "jar", "resource" or a package name. formatJson and indent
 * pretty-print JSON before createJsonFile writes it as UTF-8.
 */
package kd.bos.nocode.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.FileUtils;

/**
 * @Description: 开发平台/实时发布/单页面管理导出工具
 */
public class DevUtil {

    /**
     * 日志记录器
     */
    public static final Log logger = LogFactory.getLog(DevUtil.class);
    /**
     * Compared with the sourceType argument of expFormMetadata to allow extra language files on a
     * page export.
     */
    public static final String EXPORT_PAGE = "EXPORT_PAGE";
    /**
     * Compared with the sourceType argument of expAppMetadata to allow extra language files on an
     * app export.
     */
    public static final String EXPORT_APP = "EXPORT_APP";
    public static final String ORITENENTISV = "kingdee";
    /**
     * Suffix appended by createJsonFile, and used by zipFile to pick how a JSON entry name is cut.
     */
    private static final String JSONTYPE = ".json";
    /**
     * The names below are files or folders that zipFiles(List, ...) looks for directly under the
     * export root.
     */
    private static final String KDPKGS = "kdpkgs.xml";
    private static final String ERRORINFO = "errorInfo.txt";
    private static final String APPINFOXML = "appInfo.xml";
    private static final String RESOURCE = "resource";
    private static final String CUSTOM = "custom";
    private static final String UPLOADSOURCE = "uploadsource";
    /**
     * One indent level in formatJson output, so nesting depth n yields 3n spaces.
     */
    private static final String SPACE = "   ";

    /**
     * Entity name passed to loadSingleFromCache when reading a form's isv field.
     */
    public static final String BOS_FORMMETA = "bos_formmeta";

    /**
     * Language files are skipped for forms or apps whose isv equals this value, unless another
     * rule lets them through.
     */
    public static final String KINGDEE = "kingdee";

    /**
     * 单页面导出
     *
     * @param formId
     * @param exportPath
     * @param sourceType
     * @return
     */
    public static JSONObject expFormMetadata(String formId, String exportPath, String sourceType) {
        // Nothing is ever put into this object, so callers always get an empty JSONObject back.
        JSONObject checkInMsg = new JSONObject();
        try {
            // The first deploy file is handled as the main metadata and every later one as a
            // language variant. A null or empty list writes nothing.
            List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
            if (list != null && list.size() > 0) {
                String modelType = list.get(0).getModelType();
                //获取表单的isv
                String pageIsv = BusinessDataServiceHelper.loadSingleFromCache(formId, BOS_FORMMETA, "isv").getString("isv");
                String dymMeta = list.get(0).getFileContent();
                String dymFileName = list.get(0).getFileName();
                saveMetaFile(dymMeta, dymFileName, exportPath);
                // Starts at 1 because index 0 has already been written above.
                for (int i = 1; i < list.size(); i++) {
                    String dymLangFileName = list.get(i).getFileName();
                    String dymLangMeta = list.get(i).getFileContent();
                    // The zh_CN variant is always exported, whatever the sourceType or isv.
                    if (dymLangFileName.endsWith("zh_CN.dymx")) {
                        saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                    } else {
                        //如果是单页面导入导出，过滤金蝶的元数据
                        if ((DevUtil.EXPORT_PAGE.equals(sourceType) && !KINGDEE.equals(pageIsv)) ||
                                StringUtils.equals("PrintModel", modelType)) {
                            // Reached only on a page export of a form whose isv is not KINGDEE, or
                            // when the first file's model type is "PrintModel".
                            saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an IOException already wrapped by saveMetaFile, is rethrown
            // as KDBizException with the original message.
            logger.debug(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
        return checkInMsg;
    }


    /**
     * 单页面导出时，生成元数据的路径 元数据文件
     *
     * @param dymMeta
     * @param dymFileName
     * @param exportPath
     */
    private static void saveMetaFile(String dymMeta, String dymFileName, String exportPath) {
        // For example, name "a.dym" and root "/tmp/exp" give "/tmp/exp/metadata/a.dym".
        String fullPath = getMetaXmlPath(dymFileName, exportPath);
        // The text before the file name is the target folder, e.g. "/tmp/exp/metadata/". It is
        // created before the file is opened so that newOutputStream does not fail on a missing
        // parent.
        String[] abovePath = fullPath.split(dymFileName);
        File fileAbovePath = new File(FileUtils.cleanString(abovePath[0]));//元数据文件存放路径
        if (!fileAbovePath.exists()) {
            fileAbovePath.mkdirs();
        }
        // Each "../" in the path becomes "#" before the file is opened. Files.newOutputStream
        // creates the file or truncates an existing one.
        Path customZipPath = Paths.get(checkFilePath(FileUtils.cleanString(fullPath)));
        try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(customZipPath), StandardCharsets.UTF_8)) {
            writer.write(dymMeta);
        } catch (IOException e) {
            logger.warn(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取元数据文件所在的路径
     *
     * @param filename
     * @param exportPath
     * @return
     */
    public static String getMetaXmlPath(String filename, String exportPath) {
        // Always uses '/' whatever the platform, so saveMetaFile can split on the file name and
        // get the folder part.
        String fullPath = String.format("%s/metadata/%s", exportPath, filename);
        return fullPath;
    }


    public static String checkFilePath(String path) {
        // A plain text replace: "a/../b" becomes "a/#b". Other forms such as "..\\" are left as
        // they are.
        return path.replace("../", "#");
    }


    /**
     * 对给定的多个文件和文件夹进行压缩，文件和文件夹的本地路径从数组参数中获得
     *
     * @param zipNames
     * @param zipPath
     * @param defaultAppPackageName
     */
    public static void zipFiles(List<String> zipNames, String zipPath, String defaultAppPackageName) {
        // Gathers only paths that exist. Each missing optional item (package XML, error log, app
        // info, dm zips, jar folder, resource folders) is left out without error.
        JSONArray files = new JSONArray();
        zipPath = checkFilePath(zipPath);
        String packageXML = FileUtils.cleanString(zipPath + File.separator + KDPKGS);
        File packageXMLFile = new File(packageXML);
        if (packageXMLFile.exists()) {
            files.add(packageXML);
        }
        String errorLog = FileUtils.cleanString(zipPath + File.separator + ERRORINFO);
        File errorLogFile = new File(errorLog);
        if (errorLogFile.exists()) {
            files.add(errorLog);
        }
        String appInfo = FileUtils.cleanString(zipPath + File.separator + APPINFOXML);
        File appInfoFile = new File(appInfo);
        if (appInfoFile.exists()) {
            files.add(appInfo);
        }

        // Each requested package is looked for as "<zipPath>/dm/<name>.zip". The names are passed
        // on to compressZipFile so it can cut entry names at them.
        for (String zipName : zipNames) {
            String zipAppPath = FileUtils.cleanString(zipPath + File.separator + "dm" + File.separator + zipName + ".zip");
            File zipAppFile = new File(zipAppPath);
            if (zipAppFile.exists()) {
                files.add(zipAppPath);
            }
        }
        String libPath = FileUtils.cleanString(zipPath + File.separator + "jar");
        File libFile = new File(libPath);
        if (libFile.exists()) {
            files.add(libPath);
        }
        String customResourcePath = FileUtils.cleanString(zipPath + File.separator + RESOURCE + File.separator + CUSTOM);
        File customResourceFile = new File(customResourcePath);
        if (customResourceFile.exists()) {
            files.add(customResourcePath);
        }
        String staticResourcePath = FileUtils.cleanString(zipPath + File.separator + RESOURCE + File.separator + UPLOADSOURCE);
        File staticResourceFile = new File(staticResourcePath);
        if (staticResourceFile.exists()) {
            files.add(staticResourcePath);
        }
        //保存的文件夹的路径+压缩的文件名
        String zipFilePath = FileUtils.cleanString(zipPath + File.separator + defaultAppPackageName + ".zip");
        Path customZipPath = Paths.get(zipFilePath);
        //创建zip
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            //copy文件到zip
            compressZipFile(files, out, zipNames);
        } catch (IOException e) {
            // Unlike the other overload, this one does not log the IOException before wrapping it.
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 压缩指定路径下的元数据目录
     *
     * @param zipName
     * @param localPath
     * @param fileList
     */
    public static void zipFiles(String zipName, String localPath, List<File> fileList) {
        // Packs the "metadata" folder, if present, plus any extra files. Entries keep only the
        // part of the path after a known marker, which zipFile decides.
        JSONArray files = new JSONArray();
        //将路径特殊字符转化
        localPath = checkFilePath(localPath);
        String MetadataPath = FileUtils.cleanString(localPath + File.separator + "metadata");
        File MetadataFile = new File(MetadataPath);
        if (MetadataFile.exists()) {
            files.add(MetadataPath);
        }
        // An extra file whose canonical path cannot be resolved is logged and skipped instead of
        // aborting the archive.
        if (fileList != null && fileList.size() > 0) {
            for (File file : fileList) {
                try {
                    files.add(file.getCanonicalPath());
                } catch (IOException e) {
                    logger.warn(e);
                }
            }
        }
        //保存的文件夹的路径+压缩的文件名
        String zipFilePath = FileUtils.cleanString(localPath + File.separator + zipName + ".zip");
        Path customZipPath = Paths.get(zipFilePath);
        //创建zip
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))) {
            //copy文件到zip
            zipFile(files, out, "");
        } catch (IOException e) {
            logger.warn(e);
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 重载压缩多个文件
     *
     * @param files
     * @param out
     * @param pathSign
     */
    public static void zipFile(JSONArray files, ZipOutputStream out, String pathSign) {
        // Folders are expanded by recursion with the same pathSign. Only plain files become
        // entries, and a file that matches no rule is left out of the archive.
        for (int i = 0; i < files.size(); i++) {
            File file = new File((String) files.get(i));
            //判断是否是文件夹，如果是，文件夹下的所有文件和文件夹全部压缩进去
            if (file.isDirectory()) {
                // listFiles gives children in no fixed order, so entry order in the zip can change
                // between runs.
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                    try {
                        // Canonical paths resolve "." and ".." and symlinks, so the markers below
                        // are searched for in the real location.
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                        logger.warn(e);
                    }
                }
                zipFile(tempFiles, out, pathSign);
            } else {
                //压缩单个文件
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                    logger.warn(e);
                }
                Path zipFilePath = Paths.get(path);
                String fileName = file.getName();
                // t stays -1 unless a rule matches. The checks run in order and a later match
                // overwrites an earlier one.
                int t = -1;
                if (path != null) {
                    if (path.contains("datamodel")) {
                        // e.g. "/tmp/exp/metadata/datamodel/a.dym" gives entry "datamodel/a.dym".
                        t = path.indexOf("datamodel");
                    }
                    if (path.contains("jar") && path.endsWith(".zip")
                            && !fileName.contains("jar")) {
                        // e.g. "/tmp/exp/jar/lib.zip" gives "jar/lib.zip". A file whose own name
                        // contains "jar" is not matched by this rule.
                        t = path.indexOf("jar");
                    }
                    if (StringUtils.isNotBlank(pathSign)) {
                        // With a pathSign, non-JSON files under it are cut at "webapp". JSON files
                        // are cut at the pathSign itself, and the sign plus one separator are
                        // dropped below.
                        if (path.contains(pathSign) && !path.contains(JSONTYPE)) {
                            t = path.indexOf("webapp");
                        } else if (path.contains(JSONTYPE)) {
                            t = path.indexOf(pathSign);
                        }
                    } else {
                        // Only zip files under a custom or uploadsource folder match, e.g.
                        // "/x/resource/custom/r.zip" gives "resource/custom/r.zip".
                        if ((path.contains("custom") || path.contains("uploadsource"))
                                && path.endsWith(".zip") && !fileName.contains("custom")
                                && !fileName.contains("uploadsource")) {
                            t = path.indexOf("resource");
                        }
                    }
                    if (t != -1) {
                        if (path.endsWith(JSONTYPE) && StringUtils.isNotBlank(pathSign)) {
                            // Example: pathSign "pages" and path "/w/pages/f.json" give t at
                            // "pages" and entry "f.json".
                            path = path.substring(t + pathSign.length() + 1, path.length());
                        } else {
                            path = path.substring(t, path.length());
                        }
                        //适用于Windows
                        if (path.contains("\\")) {
                            // Zip entry names use '/', so Windows backslashes are swapped.
                            path = path.replace('\\', '/');
                        }
                        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipFilePath))) {
                            ZipEntry entry = new ZipEntry(path);
                            // DEFLATED needs no size or CRC set in advance, unlike STORED.
                            entry.setMethod(ZipEntry.DEFLATED);
                            //设置压缩包的入口
                            out.putNextEntry(entry);
                            int n = 0;
                            // Copies in 1 KB chunks. closeEntry finishes this entry before the
                            // next putNextEntry.
                            byte[] buf = new byte[1024];
                            //由输入流in循环更新到输出流out中
                            while ((n = in.read(buf)) != -1) {
                                //将字节码写入到zip输出流
                                out.write(buf, 0, n);
                            }
                            out.closeEntry();
                        } catch (Exception exception) {
                            logger.warn(exception);
                            // A read or write error stops the whole archive. The open
                            // ZipOutputStream is closed by the caller's try-with-resources.
                            throw new KDBizException(exception.getMessage());
                        }
                    }
                }
            }
        }
    }


    /**
     * 压缩多个文件
     *
     * @param files
     * @param out
     * @param zipNames
     */
    private static void compressZipFile(JSONArray files, ZipOutputStream out, List<String> zipNames) {
        // Handles the top-level items from zipFiles(List, ...). Folders go to zipFile with an
        // empty pathSign, so jar and resource content gets names from zipFile's marker rules.
        for (int i = 0; i < files.size(); i++) {
            File file = new File((String) files.get(i));
            //判断是否是文件夹，如果是，文件夹下的所有文件和文件夹全部压缩进去
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                for (File tempFile : listFiles) {
                    try {
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                        logger.warn(e);
                    }
                }
                zipFile(tempFiles, out, "");
            } else {
                //压缩单个文件
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                    logger.warn(e);
                }
                if (path != null) {
                    Path zipPath = Paths.get(path);
                    int t = -1;
                    // Root-level files keep only their own name, e.g. "/tmp/exp/kdpkgs.xml" gives
                    // "kdpkgs.xml".
                    if (path.contains(KDPKGS)) {
                        t = path.indexOf(KDPKGS);
                    }
                    if (path.contains(ERRORINFO)) {
                        t = path.indexOf(ERRORINFO);
                    }
                    if (path.contains(APPINFOXML)) {
                        t = path.indexOf(APPINFOXML);
                    }
                    if (path.endsWith(".zip")) {
                        // When several package names are suffixes of the path, the last matching
                        // one in the list sets t.
                        for (String zipName : zipNames) {
                            if (path.endsWith(zipName + ".zip")) {
                                t = path.indexOf(zipName + ".zip");
                            }
                        }
                    }

                    if (t != -1) {
                        // zip 包保留其前面的 "dm/" 目录
                        if (path.endsWith(".zip")) {
                            // Backs up three characters from the package name. For
                            // "/tmp/exp/dm/app1.zip" this yields "dm/app1.zip", because zipFiles
                            // put these zips under "dm".
                            path = path.substring(t - 3, path.length());
                        } else {
                            path = path.substring(t, path.length());
                        }
                        //适用于Windows
                        path = path.replace('\\', '/');
                        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipPath))) {
                            ZipEntry entry = new ZipEntry(path);
                            entry.setMethod(ZipEntry.DEFLATED);
                            //设置压缩包的入口
                            out.putNextEntry(entry);
                            int n = 0;
                            byte[] buf = new byte[1024];
                            //由输入流in循环更新到输出流out中
                            while ((n = in.read(buf)) != -1) {
                                //将字节码写入到zip输出流
                                out.write(buf, 0, n);
                            }
                            out.closeEntry();
                        } catch (Exception exception) {
                            logger.warn(exception);
                            // Any failure on one file aborts the archive with a KDBizException.
                            throw new KDBizException(exception.getMessage());
                        }
                    }
                }
            }
        }
    }


    /**
     * 创建.json文件
     *
     * @param jsonString
     * @param filePath
     * @param fileName
     * @return
     */
    public static boolean createJsonFile(String jsonString, String filePath, String fileName) {
        // 标记文件生成是否成功
        boolean flag = true;

        // 拼接文件完整路径
        String fullPath = FileUtils.cleanString(filePath + File.separator + fileName + JSONTYPE);

        // 生成json格式文件
        File file = new File(fullPath);
        //  检查目录是否存在
        if (!file.getParentFile().exists()) {
            // Parent folders are created first so the write below does not fail on a missing
            // folder.
            file.getParentFile().mkdirs();
        }
        //格式化json字符串
        jsonString = formatJson(jsonString);

        //写入json文件
        Path customZipPath = Paths.get(FileUtils.cleanString(checkFilePath(fullPath)));
        // Failure is reported through the returned flag and a log entry, not an exception. A
        // partly written file may be left behind.
        try (OutputStream outputStream = Files.newOutputStream(customZipPath);
             OutputStreamWriter write = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            write.write(jsonString);
            write.flush();
        } catch (Exception e) {
            logger.warn(e);
            // Callers must check the returned flag, because no exception reaches them.
            flag = false;
        }
        return flag;
    }


    /**
     * A one-pass pretty-printer. Text inside quotes, including escaped quotes, is copied as it is.
     * Each opening bracket adds one level and starts a new line, and each closing bracket goes on
     * its own line one level back. Commas and scalars are copied as they are, so items joined by
     * commas stay on one line. For example {"a":[1]} becomes "{", "   "a":", "   [", "      1", "
     * ]", an empty line, then "}".
     */
    public static String formatJson(String json) {
        // 用于优化json格式的缩进
        StringBuilder result = new StringBuilder();

        int length = json.length();
        // Current nesting depth. It is not checked, so unbalanced input can drive it below zero,
        // and indent then returns "".
        int number = 0;
        char key = 0;
        // Tracks whether the scan is inside a quoted string, where brackets must not change the
        // indent.
        boolean inString = false;
        // Set after a backslash inside a string, so that an escaped quote like \" does not end the
        // string.
        boolean escaped = false;

        // 遍历输入字符串。
        for (int i = 0; i < length; i++) {
            // 1、获取当前字符。
            key = json.charAt(i);

            // 字符串内部的字符原样输出
            if (inString) {
                result.append(key);
                if (escaped) {
                    escaped = false;
                } else if (key == '\\') {
                    escaped = true;
                } else if (key == '"') {
                    inString = false;
                }
                continue;
            }
            if (key == '"') {
                inString = true;
                result.append(key);
                continue;
            }

            // 2、如果当前字符是前方括号、前花括号做如下处理：
            if ((key == '[') || (key == '{')) {
                // （1）如果前面还有字符，并且字符为“：”，打印：换行和缩进字符字符串。
                if ((i - 1 > 0) && (json.charAt(i - 1) == ':')) {
                    // An opening bracket right after ':' moves to its own line at the current
                    // depth. The check i - 1 > 0 needs the colon at index 1 or later.
                    result.append('\n');
                    result.append(indent(number));
                }

                // （2）打印：当前字符。
                result.append(key);

                // （3）前方括号、前花括号，的后面必须换行。打印：换行。
                result.append('\n');

                // （4）每出现一次前方括号、前花括号；缩进次数增加一次。打印：新行缩进。
                number++;
                // Content after an opening bracket starts one level deeper.
                result.append(indent(number));

                // （5）进行下一次循环。
                continue;
            }

            // 3、如果当前字符是后方括号、后花括号做如下处理：
            if ((key == ']') || (key == '}')) {
                // （1）后方括号、后花括号，的前面必须换行。打印：换行。
                result.append('\n');

                // （2）每出现一次后方括号、后花括号；缩进次数减少一次。打印：缩进。
                number--;
                // The depth drops before the indent, so the closing bracket lines up with its
                // opening one.
                result.append(indent(number));

                // （3）打印：当前字符。
                result.append(key);

                // （4）如果当前字符后面还有字符，并且字符不为“，”，打印：换行。
                if (((i + 1) < length) && (json.charAt(i + 1) != ',')) {
                    // No newline before a comma, so "]," and "}," stay together. A bracket
                    // followed by another closing bracket adds a newline here and again before
                    // that bracket, which leaves an empty line.
                    result.append('\n');
                }

                // （5）继续下一次循环。
                continue;
            }

            // 4、打印：当前字符。
            result.append(key);
        }

        return result.toString();
    }

    /**
     * 缩进配置
     *
     * @param number
     * @return
     */
    private static String indent(int number) {
        StringBuilder result = new StringBuilder();
        // A zero or negative count returns "".
        for (int i = 0; i < number; i++) {
            result.append(DevUtil.SPACE);
        }
        return result.toString();
    }

    /**
     * 导出应用及应用下的页面
     *
     * @param bizAppId
     * @param exportPath
     * @param sourceType
     */
    public static void expAppMetadata(String bizAppId, String exportPath, String sourceType) {
        // Same layout as the form export. Index 0 is the app's main file and later entries are
        // language variants.
        List<DeployFile> list = AppMetaServiceHelper.getAppDeployFile(bizAppId);
        // Unlike expFormMetadata there is no null check or try/catch, so exceptions reach the
        // caller, and save errors arrive already wrapped in KDBizException.
        if (list.size() > 0) {
            String appIsv = AppMetaServiceHelper.getIsvByAppId(bizAppId);
            String dymMeta = list.get(0).getFileContent();
            String dymFileName = list.get(0).getFileName();
            saveMetaFile(dymMeta, dymFileName, exportPath);
            for (int i = 1; i < list.size(); i++) {
                String dymLangFileName = list.get(i).getFileName();
                String dymLangMeta = list.get(i).getFileContent();
                // The zh_CN app file is always written. Other language files need an app export of
                // an app whose isv is not KINGDEE.
                if (dymLangFileName.endsWith("zh_CN.appx")) {
                    saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                } else {
                    //如果应用导入导出，过滤金蝶的元数据
                    if (DevUtil.EXPORT_APP.equals(sourceType) && !KINGDEE.equals(appIsv)) {
                        saveMetaFile(dymLangMeta, dymLangFileName, exportPath);
                    }
                }
            }
        }
    }
}
