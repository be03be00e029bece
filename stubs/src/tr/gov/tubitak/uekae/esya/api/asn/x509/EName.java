// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.asn.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/** A subject or issuer name; each getter gives null when the name lacks the attribute. */
public class EName {

    private final X500Name name;

    public EName(X500Name name) {
        this.name = name;
    }

    public String getCommonNameAttribute() {
        return attribute(BCStyle.CN);
    }

    public String getSerialNumberAttribute() {
        return attribute(BCStyle.SERIALNUMBER);
    }

    public String getTitleAttribute() {
        return attribute(BCStyle.T);
    }

    private String attribute(ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }
}
