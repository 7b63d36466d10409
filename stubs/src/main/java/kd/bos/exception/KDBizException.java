// Stand-in for the host platform's KDBizException: an unchecked business-rule refusal with a message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("bizException", message));
    }
}
