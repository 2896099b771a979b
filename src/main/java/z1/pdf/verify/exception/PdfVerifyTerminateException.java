/*
 * Checked exception whose message states why verification stopped.
 */
package z1.pdf.verify.exception;

/**
 * PDF验签终止异常
 */
public class PdfVerifyTerminateException extends Exception {

    public PdfVerifyTerminateException(String message) {
        super(message);
    }
}
