/*
 * Checks the digital signatures in a PDF. verify reads the signature fields with iText and rejects
 * the document if there are none, or if none of them covers the whole file. For each signature it
 * then checks the sign date against the signing certificate's validity window, the signature
 * itself, and any timestamp imprint. Each certificate in the chain is verified against the next
 * one up, and the last against a bundled root certificate; each also gets key-usage and revocation
 * checks. Revocation uses the certificate's CRL distribution points, fetched over HTTP(S) or
 * anonymous LDAP. Failures that decide the result raise PdfVerifyTerminateException, while fetch
 * errors and expiry are only printed.
 */
package z1.pdf.verify;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import z1.pdf.verify.domain.RevocationInfo;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

/**
 * PDF验签工具类
 *
 */
public class PdfVerifyUtils {

    static {
        // Registers the Bouncy Castle provider when the class loads, so the "BC" certificate
        // factory requested in verify can be found.
        Security.addProvider(new BouncyCastleProvider());
    }


    /**
     * 验证PDF中的所有签名
     */
    public void verify(byte[] bytes) throws Exception {
        // A null array stops at once; bytes that are not a readable PDF fail in the PdfReader
        // constructor with its own exception.
        if (bytes == null) {
            throw new PdfVerifyTerminateException("参数不能为空");
        }
        PdfReader reader = new PdfReader(bytes);
        AcroFields acroFields = reader.getAcroFields();
        List<String> signNames = acroFields.getSignatureNames();

        // An unsigned document is rejected rather than treated as valid.
        if (signNames.isEmpty()) {
            throw new PdfVerifyTerminateException("未找到PDF中的签章信息");
        }

        //每个签名覆盖其所在的修订版本, 整个文档须由最后一次签名覆盖
        boolean isWholeDocument = signNames.stream().anyMatch(acroFields::signatureCoversWholeDocument);
        // The check passes when at least one signature covers the whole file; the others may cover
        // only earlier revisions.
        if (!isWholeDocument) {
            //签名未覆盖文档所有内容,可能被篡改
            throw new PdfVerifyTerminateException("签名未覆盖文档所有内容,可能被篡改");
        }

        // The root certificate is read from the classpath on every call and acts as issuer of the
        // topmost certificate in each chain.
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        X509Certificate rootCa;
        try (InputStream in = PdfVerifyUtils.class.getResourceAsStream("/cert/szca.cer")) {
            rootCa = (X509Certificate) cf.generateCertificate(in);
        }

        for (String name : signNames) {
            // This parses the signature field into a PdfPKCS7 object; the cryptographic check
            // itself happens later in sign.verify().
            PdfPKCS7 sign = acroFields.verifySignature(name);
            //验签时间
            System.out.println(sign.getSignDate().getTime().getTime());
            // These prints are diagnostics only and do not affect the result.
            System.out.println(sign.getSigningCertificate().getSubjectDN().toString());
            System.out.println(sign.getSigningCertificate().getIssuerDN().toString());
            System.out.println(sign.getSigningCertificate().getNotBefore().getTime());
            System.out.println(sign.getSigningCertificate().getNotAfter().getTime());

            //签章验证
            if (sign.getSignDate().getTime().getTime() < sign.getSigningCertificate().getNotBefore().getTime()) {
                throw new PdfVerifyTerminateException("签章时间早于签章证书有效起始时间");
            }
            // Both bounds compare milliseconds. With notBefore at 1000 and notAfter at 5000, sign
            // dates 999 and 5001 are rejected, while 1000 and 5000 pass.
            if (sign.getSignDate().getTime().getTime() > sign.getSigningCertificate().getNotAfter().getTime()) {
                throw new PdfVerifyTerminateException("签章时间超过签章证书有效截止时间");
            }
            // The cryptographic signature is checked only after both date checks have passed.
            if (!sign.verify()) {
                throw new PdfVerifyTerminateException("签名验证无效");
            }

            //证书验证
            //证书链逐级由上一级证书验证, 最上一级由根证书验证
            Certificate[] chain = sign.getSignCertificateChain();
            // Example with a two-element chain: index 0 is checked against chain[1] and index 1
            // against rootCa. A non-null revocation result at any level rejects the document.
            for (int i = 0; i < chain.length; i++) {
                X509Certificate issuer = i + 1 < chain.length ? (X509Certificate) chain[i + 1] : rootCa;
                if (doVerifyAndReturnRevocationIfno((X509Certificate) chain[i], issuer) != null) {
                    throw new PdfVerifyTerminateException("证书已被吊销");
                }
            }
            // This checks the signing certificate against the current time. Unlike the sign-date
            // checks above, a failure here only prints a message, so a signature made while the
            // certificate was valid is still accepted.
            try {
                sign.getSigningCertificate().checkValidity();
            } catch (CertificateExpiredException e) {
                System.out.println("证书过期");
            } catch (CertificateNotYetValidException e) {
                System.out.println("证书未到起始有效期");
            }

            //时间戳验证
            boolean hasTimeStampToken = sign.getTimeStampToken() != null;
            // Without a timestamp token the imprint check counts as passed, so only a timestamp
            // that is present but does not match fails.
            boolean timeStampImprintverify = hasTimeStampToken ? sign.verifyTimestampImprint() : true;
            if (hasTimeStampToken) {
                if (!timeStampImprintverify) {
                    throw new PdfVerifyTerminateException("时间错证书无效");
                }
            }

        }

    }

    /**
     * 验证证书：
     * 1.验证证书是否在有效期内(过期仅输出提示)
     * 2.验证证书是否由根证书签发
     * 3.验证密钥用法(数字签名/不可否认)
     * 4.返回证书吊销信息(无CRL或证书未被吊销时返回null)
     */
    public static RevocationInfo doVerifyAndReturnRevocationIfno(X509Certificate certificate, X509Certificate rootCa) throws Exception {
        // 1.验证是否在有效期内
        try {
            // Only expiry is tolerated here; a certificate that is not yet valid lets
            // CertificateNotYetValidException escape to the caller.
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            System.out.println("[" + certificate.getSubjectDN().toString() + "]证书过期");
        }
        // 2.验证证书信任链
        if (rootCa != null) {
            // Throws if the certificate was not signed with the given key; a null rootCa skips the
            // chain check entirely.
            certificate.verify(rootCa.getPublicKey());
        }

        // 3.验证密钥用法
        verifyKeyUsage(certificate);

        // Revocation is looked up last, so a certificate that fails an earlier check never
        // triggers a CRL fetch.
        return getRevocationInfo(certificate);
    }

    /**
     * 查询证书是否已被吊销
     *
     * @return 吊销信息，无CRL或证书未被吊销时返回null
     */
    static RevocationInfo getRevocationInfo(X509Certificate certificate) throws Exception {
        try {
            // A null CRL means no distribution point could be read or fetched, and that case
            // counts as not revoked.
            X509CRL crl = getCrlObj(certificate);
            if (crl == null) {
                System.out.println("未能解析到CRL对象信息");
                return null;
            }

            // The lookup uses the certificate's serial number; a null entry means the certificate
            // is not listed.
            final X509CRLEntry x509CRLEntry = crl.getRevokedCertificate(certificate.getSerialNumber());
            if (x509CRLEntry == null) {
                return null;
            }

            RevocationInfo revocationInfo = new RevocationInfo();
            revocationInfo.setRevocationDate(x509CRLEntry.getRevocationDate());
            // The reason is stored as the enum name, or null when the CRL entry carries no reason
            // code.
            revocationInfo.setRevocationReson(x509CRLEntry.getRevocationReason() == null
                    ? null : x509CRLEntry.getRevocationReason().name());
            return revocationInfo;
        } catch (Exception e) {
            // Any failure, including a malformed extension, becomes a PdfVerifyTerminateException,
            // so verify stops.
            e.printStackTrace();
            throw new PdfVerifyTerminateException("获取证书吊销信息异常:" + e.getMessage());
        }
    }

    /**
     * 获取证书吊销列表对象
     */
    private static X509CRL getCrlObj(X509Certificate certificate) throws Exception {
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, which is why two
        // rounds of parsing follow to reach the distribution-point SEQUENCE.
        byte[] extensionValue = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extensionValue == null) {
            System.out.println("证书文件不存在CRL分发点信息");
            return null;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(extensionValue);
        ASN1InputStream asn1InputStream = new ASN1InputStream(byteArrayInputStream);
        DEROctetString derObject = (DEROctetString) asn1InputStream.readObject();
        DLSequence seq = (DLSequence) (new ASN1InputStream(derObject.getOctets()).readObject());

        List<String> crlUrls = new ArrayList<>();

        for (int i = 0; i < seq.size(); ++i) {
            Object objectAt = seq.getObjectAt(i);
            // 逐层展开分发点结构，直到取得地址的字节内容; 无法展开(如目录名)时跳过该分发点
            while (true) {
                // Each pass takes element 0 of a sequence or the content of a tag, so only the
                // first name in each distribution point is reached.
                if (objectAt instanceof DEROctetString) {
                    break;
                } else if (objectAt instanceof ASN1Sequence && ((ASN1Sequence) objectAt).size() > 0) {
                    objectAt = ((ASN1Sequence) objectAt).getObjectAt(0);
                    continue;
                } else if (objectAt instanceof ASN1TaggedObject) {
                    objectAt = ((ASN1TaggedObject) objectAt).getObject();
                    continue;
                }
                break;
            }
            if (!(objectAt instanceof DEROctetString)) {
                continue;
            }

            // The bytes are decoded with the platform default charset.
            String crlUrl = new String(((DEROctetString) objectAt).getOctets());
            System.out.println(crlUrl);
            crlUrls.add(crlUrl);
        }

        X509CRL crl = null;
        for (String crlUrl : crlUrls) {
            // The "http" prefix matches both http and https addresses, and addresses of any other
            // scheme are skipped. The first URL, in the certificate's listed order, that yields a
            // parsed CRL wins.
            if (crlUrl.startsWith("http")) {
                crl = getCrlByHttp(crlUrl);
            } else if (crlUrl.startsWith("ldap://")) {
                crl = getCrlByLdap(crlUrl);
            }
            if (crl != null) {
                break;
            }
        }
        return crl;
    }

    /**
     * 通过HTTP方式获取CRL对象
     */
    private static X509CRL getCrlByHttp(String crlUrl) throws Exception {
        ByteArrayInputStream in = null;
        X509CRL crl = null;
        try {
            // A non-success status, a network error or unparsable data is printed and turns into a
            // null result, so getCrlObj moves on to the next URL.
            byte[] result = httpGet(crlUrl);
            in = new ByteArrayInputStream(result);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            crl = (X509CRL) cf.generateCRL(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return crl;
    }

    /**
     * 通过LDAP方式获取CRL对象
     */
    private static X509CRL getCrlByLdap(String crlUrl) throws Exception {
        if (crlUrl == null && "".equals(crlUrl)) {
            return null;
        }
        ByteArrayInputStream in = null;
        X509CRL crl = null;
        LdapContext ctx = null;
        try {
            //协议前缀改为大写
            crlUrl = crlUrl.replace("ldap://", "LDAP://");
            // A failed connection makes ldapConnect return null; the finally block still runs
            // before this method returns.
            ctx = ldapConnect(crlUrl);
            byte[] fileContent = null;
            if (ctx == null) {
                return null;
            }

            String filter = "objectClass=cRLDistributionPoint";
            String[] returningAttributes = {"certificateRevocationList;binary"};
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchControls.setReturningAttributes(returningAttributes);
            // Searches the whole subtree below the DN given in the URL for distribution-point
            // entries, asking only for the binary CRL attribute.
            NamingEnumeration<SearchResult> answer = ctx.search("", filter, searchControls);
            // Stops at the first result that carries an attribute and takes its first value as the
            // DER bytes of the CRL.
            while (answer.hasMore() && fileContent == null) {
                SearchResult result = answer.next();
                NamingEnumeration<? extends Attribute> attrs = result.getAttributes().getAll();
                if (attrs.hasMore()) {
                    Attribute attr = attrs.next();
                    fileContent = (byte[]) attr.get();
                }
            }
            answer.close();
            in = new ByteArrayInputStream(fileContent);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            crl = (X509CRL) cf.generateCRL(in);

        } catch (Exception e) {
            // As in getCrlByHttp, any failure is printed and yields null, so the next distribution
            // point can be tried.
            e.printStackTrace();
        } finally {
            if (in != null) {
                in.close();
            }
            if (ctx != null) {
                ctx.close();
            }
        }
        return crl;
    }

    /**
     * 连接ldap域名
     */
    private static LdapContext ldapConnect(String url) {
        // Builds an anonymous JNDI context with no authentication, an empty principal and
        // credentials, a 5000 ms connect timeout and a batch size of 1000.
        Hashtable<String, String> env = new Hashtable<String, String>();
        // 上下文工厂
        String factory = "com.sun.jndi.ldap.LdapCtxFactory";
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        // 指定身份验证方式
        env.put(Context.SECURITY_AUTHENTICATION, "none");
        // 请求服务地址
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, "");
        env.put(Context.SECURITY_CREDENTIALS, "");
        env.put(Context.BATCHSIZE, "1000");
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");

        LdapContext ldapContext = null;
        try {
            // AuthenticationException is a subclass of NamingException, so it has to be caught
            // first; either failure leaves the result null.
            ldapContext = new InitialLdapContext(env, null);
            System.out.println("ldap connect success");

        } catch (AuthenticationException e) {
            System.out.println("ldap认证失败");
        } catch (NamingException e) {
            System.out.println("ldap参数有误导致连接失败");
        }
        return ldapContext;
    }

    /**
     * 发送GET请求并返回响应内容
     */
    private static byte[] httpGet(String url) throws Exception {
        // Initialising with a null KeyStore makes the factory use the JVM's default trust store;
        // its first manager is passed to OkHttp together with the socket factory.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .sslSocketFactory(createSSLSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0])
                .build();

        // HttpUrl.parse returns null for a URL it cannot read, and the exception that follows is
        // caught by getCrlByHttp.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        HttpUrl finalUrl = urlBuilder.build();

        Request request = new Request.Builder()
                .get()
                .url(finalUrl)
                .build();

        Response response = client.newCall(request).execute();
        byte[] result = response.body().bytes();

        // The body is read before the status check so that the failure message can include it.
        if (response.isSuccessful()) {
            return result;
        } else {
            throw new Exception("http请求失败,Url: " + url + "状态码: " + response.code() + ", 请求结果: " + new String(result));
        }

    }



    /**
     * 创建SSL对象
     */
    private static SSLSocketFactory createSSLSocketFactory() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null key and trust managers make the context fall back to the JVM defaults.
        sslContext.init(null, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }


    /**
     * Rejects an end-entity certificate whose key usage lacks digitalSignature (index 0) or
     * nonRepudiation (index 1). Certificates without the extension, or marked as CA because
     * getBasicConstraints is not -1, pass unchecked.
     */
    private static void verifyKeyUsage(X509Certificate certificate) throws PdfVerifyTerminateException {
        boolean[] keyUsages = certificate.getKeyUsage();
        //无密钥用法扩展时不限用法; CA证书用于签发证书, 不验证签名用法
        if (keyUsages == null || certificate.getBasicConstraints() != -1) {
            return;
        }
        if (!keyUsages[0]) {
            throw new PdfVerifyTerminateException("密钥用法验证无效:digital_signature");
        }
        if (!keyUsages[1]) {
            throw new PdfVerifyTerminateException("密钥用法验证无效:non_repudiation");
        }
    }
}
