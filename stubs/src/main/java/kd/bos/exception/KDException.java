// Stand-in for the host platform's KDException: the platform's unchecked exception carrying an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage() + ": " + cause, cause);
    }
}
