// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

/** Keys of the parameter map handed to addSigner and convert. */
public final class EParameters {

    public static final String P_CERT_VALIDATION_POLICY = "P_CERT_VALIDATION_POLICY";
    public static final String P_TSS_INFO = "P_TSS_INFO";

    private EParameters() {
    }
}
