// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.asn.profile;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** The signature profiles of the Turkish e-signature policy, by their policy identifier. */
public enum TurkishESigProfile {

    P4_1("2.16.792.1.61.0.1.5070.3.3.1");

    private final ASN1ObjectIdentifier policyId;

    TurkishESigProfile(String policyId) {
        this.policyId = new ASN1ObjectIdentifier(policyId);
    }

    public ASN1ObjectIdentifier getPolicyId() {
        return policyId;
    }
}
