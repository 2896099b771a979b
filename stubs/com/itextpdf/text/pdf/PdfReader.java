/*
 * 替身类: 代替 com.itextpdf.text.pdf.PdfReader, 只含 PdfVerifyUtils 调用的成员,
 * PDF 的解析交给 OpenPDF 的 com.lowagie.text.pdf.PdfReader。
 */
package com.itextpdf.text.pdf;

import java.io.IOException;

public class PdfReader {

    private final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(byte[] pdfIn) throws IOException {
        this.reader = new com.lowagie.text.pdf.PdfReader(pdfIn);
    }

    public AcroFields getAcroFields() {
        return new AcroFields(reader.getAcroFields());
    }
}
