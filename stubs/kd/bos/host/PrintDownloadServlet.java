// Stand-in for the platform's print download route (/api/print/download.do?taskId=&attachId=): streams an exported file.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

public class PrintDownloadServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String attachId = req.getParameter("attachId");
        for (PrtTaskResult.Attach attach : PrtTaskResultServiceHelper.getPrtResult(req.getParameter("taskId")).getAttach()) {
            if (attach.getAttachId().equals(attachId)) {
                resp.setContentType("application/pdf");
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attach.getFilePath())) {
                    in.transferTo(resp.getOutputStream());
                }
                return;
            }
        }
        resp.sendError(404);
    }
}
