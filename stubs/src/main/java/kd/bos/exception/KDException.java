/*
 * Stand-in for the host platform's business exception: an unchecked exception with a message.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
