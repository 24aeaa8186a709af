// Stand-in for the platform's kd.bos.fileservice.FileService: files under a local folder (setting NOCODE_FILES_DIR, default
// /tmp/nocode-files), a record of each stored file in the database (t_host_file: path, name, size, app, form, user, time);
// uploads over the size limit (setting NOCODE_MAX_UPLOAD_SIZE, bytes, default 50 MB) are refused.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.NoCodeHost;

public class FileService {

    private static volatile boolean tableReady;

    private Path file(String path) {
        Path base = Paths.get(NoCodeHost.setting("NOCODE_FILES_DIR", "/tmp/nocode-files")).toAbsolutePath().normalize();
        Path file = base.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
        if (!file.startsWith(base)) {
            throw new IllegalArgumentException("bad file path " + path);
        }
        return file;
    }

    /** @return 文件路径 */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            byte[] data = in.readAllBytes();
            if (data.length > maxUploadSize()) {
                throw new KDBizException("文件大小超过上限 " + maxUploadSize() + " 字节：" + item.getFileName());
            }
            String path = item.getPath();
            Path file = file(path);
            if (item.isCreateNewFileWhenExists() && Files.exists(file)) {
                path = path.substring(0, path.lastIndexOf('/') + 1) + System.nanoTime() + "_" + file.getFileName();
                file = file(path);
            }
            Files.createDirectories(file.getParent());
            Files.write(file, data);
            record(path, item, data.length);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the request's files, by folder, as one zip to the stream. */
    public void batchDownload(BatchDownloadRequest request, java.io.OutputStream out, String userAgent) {
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File f : dir.getFiles()) {
                    zip.putNextEntry(new java.util.zip.ZipEntry(dir.getName() + "/" + f.getName()));
                    try (InputStream in = getInputStream(f.getUrl())) {
                        in.transferTo(zip);
                    }
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<String> upload(FileItem[] items) {
        List<String> paths = new ArrayList<>(items.length);
        for (FileItem item : items) {
            paths.add(upload(item));
        }
        return paths;
    }

    /** 压缩上传：本替身按原图保存 */
    public String compressPicUpload(FileItem item, long compressPicSize) {
        return upload(item);
    }

    public long maxUploadSize() {
        return Long.parseLong(NoCodeHost.setting("NOCODE_MAX_UPLOAD_SIZE", String.valueOf(50L * 1024 * 1024)));
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return Files.isRegularFile(file(path));
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(path));
            ensureTable();
            DB.execute(DBRoute.basedata, "delete from t_host_file where fpath = ?", new Object[]{path});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 某用户存放的文件记录：path, name, size */
    public List<Map<String, Object>> list(long userId) {
        ensureTable();
        return DB.query(DBRoute.basedata, "select fpath, fname, fsize from t_host_file where fcreatorid = ? order by fcreatetime, fpath",
                new Object[]{userId}, rs -> {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("path", rs.getString(1));
                        row.put("name", rs.getString(2));
                        row.put("size", rs.getLong(3));
                        rows.add(row);
                    }
                    return rows;
                });
    }

    private void record(String path, FileItem item, long size) {
        ensureTable();
        DB.execute(DBRoute.basedata, "delete from t_host_file where fpath = ?", new Object[]{path});
        DB.execute(DBRoute.basedata, "insert into t_host_file (fpath, fname, fsize, fappid, fformid, fcreatorid, fcreatetime) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{path, item.getFileName(), size, item.getAppId(), item.getFId(), RequestContext.get().getCurrUserId(),
                        new Timestamp(System.currentTimeMillis())});
    }

    private static void ensureTable() {
        if (!tableReady) {
            DB.execute(DBRoute.basedata, "create table if not exists t_host_file (fpath varchar(500) primary key, fname varchar(255),"
                    + " fsize bigint, fappid varchar(100), fformid varchar(100), fcreatorid bigint, fcreatetime timestamp)");
            tableReady = true;
        }
    }
}
