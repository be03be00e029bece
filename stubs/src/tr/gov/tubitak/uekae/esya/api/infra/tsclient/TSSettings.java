// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.infra.tsclient;

import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

/** Where the time-stamp server is, who asks it (a user number and password), and the digest to send. */
public class TSSettings {

    private final String hostUrl;
    private final int customerId;
    private final String customerPassword;
    private final DigestAlg digestAlg;

    public TSSettings(String hostUrl, int customerId, String customerPassword, DigestAlg digestAlg) {
        this.hostUrl = hostUrl;
        this.customerId = customerId;
        this.customerPassword = customerPassword;
        this.digestAlg = digestAlg;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerPassword() {
        return customerPassword;
    }

    public DigestAlg getDigestAlg() {
        return digestAlg;
    }
}
