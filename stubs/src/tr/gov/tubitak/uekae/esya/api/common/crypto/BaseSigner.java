// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.common.crypto;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/** Signs with a key that stays where it is (on the card). */
public interface BaseSigner {

    /** The JCA name of the signature algorithm, for example SHA256withRSA. */
    String getAlgorithmName();

    byte[] sign(byte[] data) throws ESYAException;
}
