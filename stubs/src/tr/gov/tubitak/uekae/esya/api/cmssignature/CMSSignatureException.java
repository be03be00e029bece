// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.cmssignature;

import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;

public class CMSSignatureException extends SignatureException {

    public CMSSignatureException(String message) {
        super(message, null);
    }

    public CMSSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
