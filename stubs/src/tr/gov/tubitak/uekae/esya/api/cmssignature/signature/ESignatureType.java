// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

public enum ESignatureType {
    TYPE_BES,
    TYPE_ESXLong,
    TYPE_ESA
}
