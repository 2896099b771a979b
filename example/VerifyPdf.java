/*
 * Reads the PDF file named by args[0], runs PdfVerifyUtils.verify on its bytes, and prints either
 * a pass line or the reason verification stopped.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import z1.pdf.verify.PdfVerifyUtils;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

/**
 * 示例: 验证PDF文件中的所有签名
 */
public class VerifyPdf {

    public static void main(String[] args) throws Exception {
        byte[] bytes = Files.readAllBytes(Paths.get(args[0]));
        try {
            new PdfVerifyUtils().verify(bytes);
            System.out.println("签名验证通过");
        } catch (PdfVerifyTerminateException e) {
            System.out.println("签名验证失败: " + e.getMessage());
        }
    }
}
