// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
package tr.gov.tubitak.uekae.esya.api.asn.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class ECertificate {

    private final X509Certificate certificate;

    public ECertificate(byte[] encoded) throws ESYAException {
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            throw new ESYAException("Sertifika okunamadi: " + e.getMessage(), e);
        }
    }

    public X509Certificate asX509Certificate() {
        return certificate;
    }

    public byte[] getEncoded() throws ESYAException {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new ESYAException(e.getMessage(), e);
        }
    }

    public EName getSubject() {
        return new EName(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
    }

    public EName getIssuer() {
        return new EName(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()));
    }

    public Calendar getNotBefore() {
        return calendar(certificate.getNotBefore());
    }

    public Calendar getNotAfter() {
        return calendar(certificate.getNotAfter());
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
