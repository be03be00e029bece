/*
 * Adds to SolnoNix one helper that parses the certificate validation policy file named by
 * getPolicyFile, for subclasses and classes in this package.
 */
package solnonix;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.PolicyReader;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class CadesBase extends SolnoNix {

    protected static ValidationPolicy getPolicy() throws ESYAException {
        return PolicyReader.readValidationPolicy(getPolicyFile());
    }

}
