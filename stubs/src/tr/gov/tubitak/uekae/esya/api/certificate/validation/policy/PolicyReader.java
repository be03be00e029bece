// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public final class PolicyReader {

    private PolicyReader() {
    }

    /** Reads the XML validation policy file; a missing or malformed file throws. */
    public static ValidationPolicy readValidationPolicy(String policyFile) throws ESYAException {
        try {
            return new ValidationPolicy(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(policyFile)));
        } catch (Exception e) {
            throw new ESYAException("Politika dosyasi okunamadi: " + policyFile, e);
        }
    }
}
