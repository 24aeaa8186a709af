/*
 * Translates a few KDException error codes into a RestApiException. dealException tests the three
 * code predicates in order and throws with the matching message. When no code matches, it returns
 * normally, so the caller goes on handling the original exception.
 */
package kd.bos.nocode.restapi.service.util;

import kd.bos.exception.KDException;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.util.StringUtils;

public class AttachExceptionHandler {

    private AttachExceptionHandler() {
    }

    public static void dealException(KDException e) {
        // An empty message means no code matched, and the blank check below then skips the throw.
        String errorMessage = "";
        if (noPermissionException(e)) {
            errorMessage = "无访问权限!";
        } else if (illegalPathException(e)) {
            errorMessage = "ILLEGAL_PATH";
        } else if (csvErrorException(e)) {
            // 导出csv错误，将异常原因进行返回
            errorMessage = e.getMessage();
        }

        // The CSVERROR branch uses the exception's own message, so a blank message there also
        // leads to no throw.
        if (!StringUtils.isBlank(errorMessage)) {
            throw new RestApiException(errorMessage);
        }
    }


    /**
     * 无权限异常
     *
     * @param e 异常
     * @return boolean
     */
    public static boolean noPermissionException(KDException e) {
        // A null error code gives false instead of being dereferenced; the other two predicates
        // use the same guard.
        return e.getErrorCode() != null && "NO Permission!".equals(e.getErrorCode().getCode());
    }

    /**
     * 路径有误
     *
     * @param e 异常
     * @return boolean
     */
    public static boolean illegalPathException(KDException e) {
        return e.getErrorCode() != null && "ILLEGAL_PATH".equals(e.getErrorCode().getCode());
    }

    /**
     * 导出csv错误
     *
     * @param e 异常
     * @return boolean
     */
    public static boolean csvErrorException(KDException e) {
        return e.getErrorCode() != null && "CSVERROR".equals(e.getErrorCode().getCode());
    }
}
