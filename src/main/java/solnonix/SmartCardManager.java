/*
 * Keeps one lazily created instance holding the current smart card connection, which certificate
 * lookup, login and logout share; every instance method is synchronized on it. The expected order
 * is getSignatureCertificate, which connects, then getSigner, which logs in, then logout, which
 * ends the session and drops the connection.
 */
package solnonix;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.LoginException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

public class SmartCardManager {

    private static Logger logger = LoggerFactory.getLogger(SolnoNix.class);

    // QCStatements: nitelikli sertifika uzantisi
    private static final String QC_STATEMENTS = "1.3.6.1.5.5.7.1.3";

    private static SmartCardManager instance;

    private SmartCard smartCard;

    public static synchronized SmartCardManager getInstance() {
        if (instance == null) {
            instance = new SmartCardManager();
        }
        return instance;
    }

    public synchronized ECertificate getSignatureCertificate(boolean checkIsQualified, boolean checkBeingNonQualified) throws ESYAException {
        // Each call opens a new connection and replaces any held one without logging it out.
        smartCard = SmartCard.connect();
        List<ECertificate> certificates = smartCard.getSignatureCertificates();
        for (ECertificate certificate : certificates) {
            boolean qualified = certificate.asX509Certificate().getExtensionValue(QC_STATEMENTS) != null;
            // Flags (true, false) take the first qualified certificate, (false, true) the first
            // non-qualified one, and (false, false) the first of any kind; (true, true) matches
            // none and reaches the throw.
            if ((!checkIsQualified || qualified) && (!checkBeingNonQualified || !qualified)) {
                return certificate;
            }
        }
        throw new ESYAException("Kartta uygun sertifika bulunamadi!");
    }

    public synchronized BaseSigner getSigner(String password, ECertificate certificate) throws SmartCardException, LoginException {
        // Reconnects when called without a prior lookup or after logout.
        if (smartCard == null) {
            smartCard = SmartCard.connect();
        }
        smartCard.login(password);
        logger.info("Kart oturumu acildi");
        return smartCard.getSigner(certificate);
    }

    public synchronized void logout() {
        if (smartCard != null) {
            smartCard.logout();
            // Cleared so that the next getSigner opens a fresh connection.
            smartCard = null;
        }
    }

}
