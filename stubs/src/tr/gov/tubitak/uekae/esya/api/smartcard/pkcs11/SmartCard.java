// Stands in for the TÜBİTAK ESYA e-signature API's smart card layer and for the card and its reader, which
// can't be had here: the card in the reader is a card image, a PKCS#12 file named by the system property
// smartcard.image. Its certificates read without the PIN; its key needs it. No image means no card.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public class SmartCard {

    public static final String IMAGE_PROPERTY = "smartcard.image";

    private final KeyStore image;
    private String pin;

    private SmartCard(KeyStore image) {
        this.image = image;
    }

    /** Connects to the card in the reader. */
    public static SmartCard connect() throws SmartCardException {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            throw new SmartCardException("Kart okuyucuda kart bulunamadi!");
        }
        try (InputStream in = new FileInputStream(path)) {
            KeyStore image = KeyStore.getInstance("PKCS12");
            image.load(in, null);
            return new SmartCard(image);
        } catch (Exception e) {
            throw new SmartCardException("Kart okunamadi: " + e.getMessage());
        }
    }

    /** The certificates of the card's keys, read without the PIN. */
    public List<ECertificate> getSignatureCertificates() throws ESYAException {
        try {
            List<ECertificate> certificates = new ArrayList<>();
            for (String alias : Collections.list(image.aliases())) {
                if (image.isKeyEntry(alias)) {
                    certificates.add(new ECertificate(image.getCertificate(alias).getEncoded()));
                }
            }
            return certificates;
        } catch (Exception e) {
            throw new SmartCardException("Kart okunamadi: " + e.getMessage());
        }
    }

    public void login(String pin) throws LoginException {
        try {
            for (String alias : Collections.list(image.aliases())) {
                if (image.isKeyEntry(alias)) {
                    image.getKey(alias, pin.toCharArray());
                }
            }
        } catch (Exception e) {
            throw new LoginException("PIN hatali!");
        }
        this.pin = pin;
    }

    public void logout() {
        pin = null;
    }

    /** Signs with the card's key of that certificate; the card must be logged in. */
    public BaseSigner getSigner(ECertificate certificate) throws SmartCardException {
        try {
            String alias = image.getCertificateAlias(certificate.asX509Certificate());
            if (pin == null || alias == null) {
                throw new SmartCardException("Kartta oturum acilmadi!");
            }
            PrivateKey key = (PrivateKey) image.getKey(alias, pin.toCharArray());
            String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : "RSA");
            return new BaseSigner() {
                @Override
                public String getAlgorithmName() {
                    return algorithm;
                }

                @Override
                public byte[] sign(byte[] data) throws ESYAException {
                    try {
                        Signature signature = Signature.getInstance(algorithm);
                        signature.initSign(key);
                        signature.update(data);
                        return signature.sign();
                    } catch (Exception e) {
                        throw new SmartCardException("Kart imzalayamadi: " + e.getMessage());
                    }
                }
            };
        } catch (SmartCardException e) {
            throw e;
        } catch (Exception e) {
            throw new SmartCardException("Kart imzalayamadi: " + e.getMessage());
        }
    }
}
