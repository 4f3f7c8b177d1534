package com.weldarel.bcver;

/**
 * This error may be thrown from the BcVerApp class, which contains
 * the logic of the application.
 *
 */
public class BcVerException extends RuntimeException {
    /**
     * An unchecked exception, so it passes through methods that do not declare it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see RuntimeException#RuntimeException(String)
     */
    public BcVerException(String msg) {
        super(msg);
    }

    /**
     * @see RuntimeException#RuntimeException(Throwable)
     */
    public BcVerException(Throwable t) {
        super(t);
    }
}
