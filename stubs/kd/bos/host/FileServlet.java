// Stand-in for the platform's file routes (/nocode/files): GET ?path= streams a stored file, GET without a path lists the
// files the user stored (JSON), DELETE ?path= removes a stored file and its record.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class FileServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String path = req.getParameter("path");
        if (path == null) {
            resp.setContentType("application/json;charset=UTF-8");
            resp.getWriter().write(JSON.toJSONString(service.list(RequestContext.get().getCurrUserId())));
            return;
        }
        if (!service.exists(path)) {
            resp.sendError(404);
            return;
        }
        resp.setContentType(path.toLowerCase().endsWith(".png") ? "image/png" : "application/octet-stream");
        try (InputStream in = service.getInputStream(path)) {
            in.transferTo(resp.getOutputStream());
        }
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String path = req.getParameter("path");
        if (path == null || !service.exists(path)) {
            resp.sendError(404);
            return;
        }
        service.delete(path);
        resp.setStatus(204);
    }
}
