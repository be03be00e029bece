// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
// The licence check: no licence is valid for the stand-in, so every licence is refused.
package tr.gov.tubitak.uekae.esya.api.common.util;

import java.io.InputStream;
import java.util.Date;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public final class LicenseUtil {

    private LicenseUtil() {
    }

    public static void setLicenseXml(InputStream licenseXml) throws ESYAException {
        throw new ESYAException("Lisans gecersiz!");
    }

    public static Date getExpirationDate() throws ESYAException {
        throw new ESYAException("Lisans yuklenmedi!");
    }
}
