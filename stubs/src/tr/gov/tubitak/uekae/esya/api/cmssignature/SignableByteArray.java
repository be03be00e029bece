// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.cmssignature;

public class SignableByteArray implements ISignable {

    private final byte[] data;

    public SignableByteArray(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getContentData() {
        return data;
    }
}
