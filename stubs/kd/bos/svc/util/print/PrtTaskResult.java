// Stand-in for the platform's kd.bos.svc.util.print.PrtTaskResult: a print task's exported files.
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

public class PrtTaskResult {
    private final String taskId;
    private final List<Attach> attach = new ArrayList<>();

    public PrtTaskResult(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() { return taskId; }
    public List<Attach> getAttach() { return attach; }

    public static class Attach {
        private final String attachId;
        private final String fileName;
        private final String filePath;

        public Attach(String attachId, String fileName, String filePath) {
            this.attachId = attachId;
            this.fileName = fileName;
            this.filePath = filePath;
        }

        public String getAttachId() { return attachId; }
        public String getFileName() { return fileName; }
        public String getFilePath() { return filePath; }
    }
}
