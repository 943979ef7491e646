/* Stand-in for the host platform's KDBizException: an unchecked business error whose message is the ErrorCode's message. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }
}
