// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.crypto.alg;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

public enum DigestAlg {

    SHA256("SHA-256", NISTObjectIdentifiers.id_sha256);

    private final String name;
    private final ASN1ObjectIdentifier oid;

    DigestAlg(String name, ASN1ObjectIdentifier oid) {
        this.name = name;
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public ASN1ObjectIdentifier getOID() {
        return oid;
    }
}
