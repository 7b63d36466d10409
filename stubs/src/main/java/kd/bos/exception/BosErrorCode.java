// Stand-in for the host platform's BosErrorCode: the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("systemError", "系统异常");
}
