/*
 * Tests revocation lookups by PdfVerifyUtils.doVerifyAndReturnRevocationIfno against local CRL
 * servers. An HTTP server and an in-memory LDAP directory each serve a root-signed CRL that
 * revokes one certificate, and the result must carry that certificate's date and reason. Under the
 * same HTTP URL, a second certificate gives null, and verify on a PDF signed with the revoked
 * certificate stops with the revoked message. The last test covers certificates with no usable
 * distribution point, with no key usage, or without digitalSignature.
 */
package z1.pdf.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

import z1.pdf.verify.domain.RevocationInfo;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

class RevocationTest {

    /**
     * A whole number of seconds, because CRL times carry no milliseconds; this lets the date read
     * back equal it exactly.
     */
    private static final Date REVOKED_AT = new Date(1_780_000_000_000L);

    /**
     * A leaf signed directly by the root, valid from now, with signing key usage and an optional
     * CRL distribution point.
     */
    private static X509Certificate issue(String crlUrl) throws Exception {
        return TestCerts.issue(TestCerts.ROOT, TestCerts.ROOT_KEY, new Date(), TestCerts.SIGN_USAGE, crlUrl);
    }

    private static void assertRevoked(X509Certificate certificate) throws Exception {
        RevocationInfo info = PdfVerifyUtils.doVerifyAndReturnRevocationIfno(certificate, TestCerts.ROOT);
        assertEquals(REVOKED_AT, info.getRevocationDate());
        assertEquals("KEY_COMPROMISE", info.getRevocationReson());
    }

    @Test
    void revokedCertificateOverHttp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URL before
        // the certificate is issued.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/szca.crl";
        X509Certificate revoked = issue(url);
        byte[] crl = TestCerts.crl(revoked, REVOKED_AT);
        // Serves the same CRL bytes on every request.
        server.createContext("/szca.crl", exchange -> {
            exchange.sendResponseHeaders(200, crl.length);
            exchange.getResponseBody().write(crl);
            exchange.close();
        });
        server.start();
        try {
            assertRevoked(revoked);
            // A fresh certificate gets a new serial, which this CRL does not list, so the lookup
            // returns null.
            assertNull(PdfVerifyUtils.doVerifyAndReturnRevocationIfno(issue(url), TestCerts.ROOT));
            byte[] pdf = TestCerts.signedPdf(TestCerts.plainPdf(), Calendar.getInstance(), revoked);
            assertEquals("证书已被吊销", assertThrows(PdfVerifyTerminateException.class, () -> new PdfVerifyUtils().verify(pdf)).getMessage());
        } finally {
            // Zero delay stops the server at once, even if a test assertion failed.
            server.stop(0);
        }
    }

    @Test
    void revokedCertificateOverLdap() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=z1");
        // Listens on loopback with a system-chosen port, which the certificate's ldap URL then
        // uses.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.startListening();
        try {
            X509Certificate revoked = issue("ldap://127.0.0.1:" + server.getListenPort() + "/cn=crl,o=z1");
            // The base entry must exist before its child can be added.
            server.add("o=z1", new Attribute("objectClass", "top", "organization"), new Attribute("o", "z1"));
            // The CRL is stored under the binary attribute option, as raw DER bytes.
            server.add("cn=crl,o=z1", new Attribute("objectClass", "top", "cRLDistributionPoint"), new Attribute("cn", "crl"),
                    new Attribute("certificateRevocationList;binary", TestCerts.crl(revoked, REVOKED_AT)));
            assertRevoked(revoked);
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    void noUsableDistributionPointAndKeyUsage() throws Exception {
        // No distribution point at all gives null.
        assertNull(PdfVerifyUtils.doVerifyAndReturnRevocationIfno(issue(null), TestCerts.ROOT));
        // This value has no "://", so TestCerts writes it as a directory name; the call must
        // finish within ten seconds and give null.
        X509Certificate directoryName = issue("CN=crl,O=z1");
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> PdfVerifyUtils.doVerifyAndReturnRevocationIfno(directoryName, TestCerts.ROOT)));
        // Key usage 0 leaves out the extension entirely, and the result is still null.
        X509Certificate noKeyUsage = TestCerts.issue(TestCerts.ROOT, TestCerts.ROOT_KEY, new Date(), 0, null);
        assertNull(PdfVerifyUtils.doVerifyAndReturnRevocationIfno(noKeyUsage, TestCerts.ROOT));
        // nonRepudiation alone fails, and the message names digital_signature.
        X509Certificate noDigitalSignature = TestCerts.issue(TestCerts.ROOT, TestCerts.ROOT_KEY, new Date(), KeyUsage.nonRepudiation, null);
        assertEquals("密钥用法验证无效:digital_signature", assertThrows(PdfVerifyTerminateException.class,
                () -> PdfVerifyUtils.doVerifyAndReturnRevocationIfno(noDigitalSignature, TestCerts.ROOT)).getMessage());
    }
}
