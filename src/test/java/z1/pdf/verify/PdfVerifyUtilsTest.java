/*
 * Tests PdfVerifyUtils.verify end to end on PDFs built by TestCerts. Signatures under the bundled
 * root pass, and so does a second signature made with a chain through an intermediate CA. Each
 * rejection case is checked by the exact message of PdfVerifyTerminateException. Every signer
 * certificate becomes valid one day before the test run, so a sign date can be moved to before
 * that start.
 */
package z1.pdf.verify;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import z1.pdf.verify.exception.PdfVerifyTerminateException;

class PdfVerifyUtilsTest {

    /**
     * Set one day before class load, so a sign date two days back falls before the certificate's
     * start of validity.
     */
    private static final Date NOT_BEFORE = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);

    /**
     * 签署一页PDF, 签章证书自一天前起有效
     */
    private static byte[] signed(int keyUsage, int signDaysAgo, boolean byRoot) throws Exception {
        Calendar signDate = Calendar.getInstance();
        signDate.add(Calendar.DATE, -signDaysAgo);
        // When byRoot is false, the certificate still names ROOT as issuer but is signed with the
        // subject's own key, so checking it against ROOT fails.
        return TestCerts.signedPdf(TestCerts.plainPdf(), signDate,
                TestCerts.issue(TestCerts.ROOT, byRoot ? TestCerts.ROOT_KEY : TestCerts.KEYS.getPrivate(), NOT_BEFORE, keyUsage, null));
    }

    /**
     * Requires the exact message, not only the exception type.
     */
    private static void assertMessage(String message, Executable executable) {
        assertEquals(message, assertThrows(PdfVerifyTerminateException.class, executable).getMessage());
    }

    @Test
    void pdfSignedUnderShippedRootPasses() throws Exception {
        byte[] pdf = signed(TestCerts.SIGN_USAGE, 0, true);
        assertDoesNotThrow(() -> new PdfVerifyUtils().verify(pdf));
    }

    @Test
    void chainUnderIntermediateCaSignedTwicePasses() throws Exception {
        X509Certificate subCa = TestCerts.issue(TestCerts.ROOT, TestCerts.ROOT_KEY, NOT_BEFORE, KeyUsage.keyCertSign, null);
        X509Certificate signer = TestCerts.issue(subCa, TestCerts.KEYS.getPrivate(), NOT_BEFORE, TestCerts.SIGN_USAGE, null);
        // Appends a second signature to an already signed PDF, embedding the full chain: signer,
        // subCa, ROOT.
        byte[] pdf = TestCerts.signedPdf(signed(TestCerts.SIGN_USAGE, 0, true), Calendar.getInstance(), signer, subCa, TestCerts.ROOT);
        assertDoesNotThrow(() -> new PdfVerifyUtils().verify(pdf));
    }

    @Test
    void verifyStopsWithItsMessage() throws Exception {
        PdfVerifyUtils utils = new PdfVerifyUtils();
        assertMessage("参数不能为空", () -> utils.verify(null));
        assertMessage("未找到PDF中的签章信息", () -> utils.verify(TestCerts.plainPdf()));

        byte[] pdf = signed(TestCerts.SIGN_USAGE, 0, true);
        ByteArrayOutputStream updated = new ByteArrayOutputStream();
        // Closing a stamper in append mode with no changes still adds an incremental update, so
        // the first signature no longer reaches the end of the file.
        new PdfStamper(new PdfReader(pdf), updated, '\0', true).close();
        assertMessage("签名未覆盖文档所有内容,可能被篡改", () -> utils.verify(updated.toByteArray()));

        // Flipping one bit near the file start alters bytes inside the signed byte range, so the
        // digest no longer matches.
        pdf[10] ^= 1;
        assertMessage("签名验证无效", () -> utils.verify(pdf));

        // Signed two days ago, which is one day before NOT_BEFORE.
        assertMessage("签章时间早于签章证书有效起始时间", () -> utils.verify(signed(TestCerts.SIGN_USAGE, 2, true)));
        // Key usage without nonRepudiation; the message names the missing flag.
        assertMessage("密钥用法验证无效:non_repudiation", () -> utils.verify(signed(KeyUsage.digitalSignature, 0, true)));
        byte[] foreign = signed(TestCerts.SIGN_USAGE, 0, false);
        // A certificate not signed by ROOT surfaces as a raw SignatureException, not as a
        // termination message.
        assertThrows(SignatureException.class, () -> utils.verify(foreign));
    }
}
