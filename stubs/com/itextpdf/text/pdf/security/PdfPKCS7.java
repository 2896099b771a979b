/*
 * 替身类: 代替 com.itextpdf.text.pdf.security.PdfPKCS7, 只含 PdfVerifyUtils 调用的成员,
 * 签名的校验交给 OpenPDF 的 com.lowagie.text.pdf.PdfPKCS7。
 */
package com.itextpdf.text.pdf.security;

import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.bouncycastle.tsp.TimeStampToken;

public class PdfPKCS7 {

    private final com.lowagie.text.pdf.PdfPKCS7 pkcs7;

    /**
     * Wraps an OpenPDF signature object, whereas iText's PdfPKCS7 is built from signature bytes.
     */
    public PdfPKCS7(com.lowagie.text.pdf.PdfPKCS7 pkcs7) {
        this.pkcs7 = pkcs7;
    }

    public Calendar getSignDate() {
        return pkcs7.getSignDate();
    }

    public X509Certificate getSigningCertificate() {
        return pkcs7.getSigningCertificate();
    }

    public Certificate[] getSignCertificateChain() {
        return pkcs7.getSignCertificateChain();
    }

    public boolean verify() throws SignatureException {
        return pkcs7.verify();
    }

    public TimeStampToken getTimeStampToken() {
        return pkcs7.getTimeStampToken();
    }

    public boolean verifyTimestampImprint() throws NoSuchAlgorithmException {
        return pkcs7.verifyTimestampImprint();
    }
}
