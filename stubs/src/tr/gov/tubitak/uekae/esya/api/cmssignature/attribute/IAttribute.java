// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

import org.bouncycastle.asn1.cms.Attribute;

/** A signed attribute that the caller adds to a signer. */
public interface IAttribute {

    Attribute toAttribute();
}
