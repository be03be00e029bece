// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
// The profile's policy document does not ship with the stand-in, so the policy hash that the
// attribute must carry is the SHA-256 of the policy identifier's DER, not of the document.
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import java.security.MessageDigest;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.esf.SignaturePolicyIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import tr.gov.tubitak.uekae.esya.api.asn.profile.TurkishESigProfile;

public class SignaturePolicyIdentifierAttr implements IAttribute {

    private final TurkishESigProfile profile;

    public SignaturePolicyIdentifierAttr(TurkishESigProfile profile) {
        this.profile = profile;
    }

    @Override
    public Attribute toAttribute() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(profile.getPolicyId().getEncoded());
            OtherHashAlgAndValue policyHash = new OtherHashAlgAndValue(
                    new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(hash));
            SignaturePolicyIdentifier identifier = new SignaturePolicyIdentifier(new SignaturePolicyId(profile.getPolicyId(), policyHash));
            return new Attribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, new DERSet(identifier));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
