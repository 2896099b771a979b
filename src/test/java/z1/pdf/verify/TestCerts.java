/*
 * Builds test fixtures (certificates, a CRL and PDFs) from the root certificate and its PKCS#8
 * private key, both loaded from the classpath. Every issued certificate carries the public key of
 * one RSA pair generated per class load, so signedPdf can always sign with the KEYS private key,
 * whatever chain it is given. Serial numbers come from a counter seeded with the current time, so
 * each certificate in a run gets its own serial; the CRL tests rely on this to tell revoked
 * certificates from fresh ones.
 */
package z1.pdf.verify;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * 测试用证书、CRL与PDF: 由随库发布的根证书(cert/szca.cer)及其测试私钥签发
 */
final class TestCerts {

    static final X509Certificate ROOT;
    static final PrivateKey ROOT_KEY;
    static final KeyPair KEYS;
    /**
     * Both flags that verify checks: a signer lacking either one is rejected with that flag named.
     */
    static final int SIGN_USAGE = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    /**
     * incrementAndGet gives distinct serials even when called from several threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    static {
        try {
            ROOT = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(TestCerts.class.getResourceAsStream("/cert/szca.cer"));
            // Strips PEM header and footer lines and all whitespace, leaving only the Base64 body
            // for the PKCS#8 decoder.
            String pem = new String(TestCerts.class.getResourceAsStream("/szca.key").readAllBytes())
                    .replaceAll("-----[A-Z ]+-----|\\s", "");
            ROOT_KEY = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            // Any failure here aborts class initialization, and later uses of TestCerts then fail
            // with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestCerts() {
    }

    /**
     * 以 issuerKey 签发颁发者为 issuer 的证书: 密钥用法含 keyCertSign 时为CA证书, 为0时不带密钥用法;
     * crlUrl 为空时不带CRL分发点, 不含"://"时作为目录名写入
     */
    static X509Certificate issue(X509Certificate issuer, PrivateKey issuerKey, Date notBefore, int keyUsage, String crlUrl) throws Exception {
        // The keyCertSign bit alone decides whether the certificate is a CA; it also picks the
        // subject name.
        boolean ca = (keyUsage & KeyUsage.keyCertSign) != 0;
        // Valid for 365 days from notBefore; for example, a notBefore of one day ago gives 364
        // days still remaining.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(SERIAL.incrementAndGet()),
                notBefore, new Date(notBefore.getTime() + 365L * 24 * 3600 * 1000), new X500Name(ca ? "CN=z1 sub ca" : "CN=z1 signer"), KEYS.getPublic());
        // Marked critical, so the CA flag must be honoured by any chain builder.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (keyUsage != 0) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        if (crlUrl != null) {
            GeneralNames names = new GeneralNames(new GeneralName(crlUrl.contains("://") ? GeneralName.uniformResourceIdentifier : GeneralName.directoryName, crlUrl));
            builder.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(new DistributionPointName(names), null, null)}));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /**
     * 根证书签发的CRL, 以密钥泄露为由吊销 revoked
     */
    static byte[] crl(X509Certificate revoked, Date revocationDate) throws Exception {
        // The issuer is taken from the encoded subject of ROOT so that it matches byte for byte;
        // thisUpdate is set to now.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(ROOT.getSubjectX500Principal().getEncoded()), new Date());
        // The reason keyCompromise is what RevocationTest expects back as KEY_COMPROMISE.
        builder.addCRLEntry(revoked.getSerialNumber(), revocationDate, CRLReason.keyCompromise);
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ROOT_KEY)).getEncoded();
    }

    static byte[] plainPdf() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        // The writer must be attached before open, or the content would not reach out.
        PdfWriter.getInstance(document, out);
        document.open();
        // One paragraph gives a valid, non-empty single-page PDF.
        document.add(new Paragraph("z1"));
        document.close();
        return out.toByteArray();
    }

    /**
     * 以 KEYS 的私钥和证书链 chain 在 pdf 上追加一个签名
     */
    static byte[] signedPdf(byte[] pdf, Calendar signDate, X509Certificate... chain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Append mode keeps earlier revisions intact, so any earlier signature keeps its byte
        // range; '\0' keeps the source PDF version.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        // The chain is embedded exactly as passed, and its first certificate must hold the KEYS
        // public key for the signature to check; no CRLs are embedded.
        appearance.setCrypto(KEYS.getPrivate(), chain, null, PdfSignatureAppearance.WINCER_SIGNED);
        // The sign date is recorded as given, which lets tests move it into the past.
        appearance.setSignDate(signDate);
        // Closing computes the signature over the byte range and writes the result to out.
        stamper.close();
        return out.toByteArray();
    }
}
