/*
 * 替身类: 代替 com.itextpdf.text.pdf.AcroFields, 只含 PdfVerifyUtils 调用的成员,
 * 签名域的查找与签名的解析交给 OpenPDF 的 com.lowagie.text.pdf.AcroFields。
 */
package com.itextpdf.text.pdf;

import java.util.List;

import com.itextpdf.text.pdf.security.PdfPKCS7;

public class AcroFields {

    private final com.lowagie.text.pdf.AcroFields fields;

    /**
     * Wraps OpenPDF's field set; iText's AcroFields is built from a PdfReader and a PdfWriter
     * instead.
     */
    AcroFields(com.lowagie.text.pdf.AcroFields fields) {
        this.fields = fields;
    }

    /**
     * 已签名的签名域名称
     */
    public List<String> getSignatureNames() {
        return fields.getSignedFieldNames();
    }

    public PdfPKCS7 verifySignature(String name) {
        return new PdfPKCS7(fields.verifySignature(name));
    }

    public boolean signatureCoversWholeDocument(String name) {
        return fields.signatureCoversWholeDocument(name);
    }
}
