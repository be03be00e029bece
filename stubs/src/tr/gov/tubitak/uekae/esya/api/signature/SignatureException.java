// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.signature;

public class SignatureException extends Exception {

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
