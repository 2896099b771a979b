/*
 * Holds a certificate's revocation date and reason through plain setters; RevocationTest reads it
 * back from PdfVerifyUtils.doVerifyAndReturnRevocationIfno and expects the reason as a name such
 * as KEY_COMPROMISE.
 */
package z1.pdf.verify.domain;

import java.util.Date;

/**
 * 证书吊销信息
 */
public class RevocationInfo {

    /**
     * 吊销时间
     */
    private Date revocationDate;

    /**
     * 吊销原因
     */
    private String revocationReson;

    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public String getRevocationReson() {
        return revocationReson;
    }

    public void setRevocationReson(String revocationReson) {
        this.revocationReson = revocationReson;
    }
}
