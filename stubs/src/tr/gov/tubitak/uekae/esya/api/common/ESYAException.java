// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.common;

public class ESYAException extends Exception {

    public ESYAException(String message) {
        super(message);
    }

    public ESYAException(String message, Throwable cause) {
        super(message, cause);
    }
}
