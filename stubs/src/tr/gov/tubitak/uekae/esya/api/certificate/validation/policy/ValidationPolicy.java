// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
// Certificate validation against the policy is not rebuilt: the policy is read and held, not applied.
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

import org.w3c.dom.Document;

public class ValidationPolicy {

    private final Document document;

    ValidationPolicy(Document document) {
        this.document = document;
    }
}
