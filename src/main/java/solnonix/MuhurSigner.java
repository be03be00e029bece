/*
 * Produces a BES-type CMS signature over the given bytes with the certificate and signer obtained
 * through SmartCardManager, all inside the constructor. The constructor first calls getCertInfo to
 * load the signature certificate; if that fails it returns with the error already recorded in
 * bsDTO. Otherwise it adds signing-time and policy attributes, stores the encoded result in
 * bsDTO.Data and logs out of the card. Success and each caught failure set IsCompleted, after
 * which callers read bsDTO and may call checkDTO to append a failure note.
 */
package solnonix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tr.gov.tubitak.uekae.esya.api.asn.profile.TurkishESigProfile;
import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.asn.x509.EName;
import tr.gov.tubitak.uekae.esya.api.cmssignature.ISignable;
import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.IAttribute;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SignaturePolicyIdentifierAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SigningTimeAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.LoginException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

public class MuhurSigner {

    private static Logger logger = LoggerFactory.getLogger(SolnoNix.class);
    
    /**
     * Result holder read by callers; it starts with HasError and HasSign false and Message empty.
     */
    protected BeforeSignDTO bsDTO = new BeforeSignDTO();
    /**
     * Set by getCertInfo and passed to both getSigner and addSigner, so the signing key and the
     * embedded certificate match.
     */
    protected ECertificate eCertificate;
    public Boolean IsCompleted = false;
    public MuhurSigner(byte[] toBeSignedData) {

    getCertInfo();
    // getCertInfo sets HasError only in its catch; returning here skips signer creation and
    // signing entirely.
    if (bsDTO.HasError) {
        return;
    }

    try {
        String password = "<SMARTCARD_PIN>";//Muhur Sertifikasyonu

        // SmartCardException or LoginException thrown from here or later in this block lands in
        // the outer catch.
        BaseSigner signer = SmartCardManager.getInstance().getSigner(password, eCertificate);

        try {
            BaseSignedData bs = new BaseSignedData();
            ISignable content = new SignableByteArray(toBeSignedData);
            // The content must be added before addSigner, which signs what the BaseSignedData
            // already holds.
            bs.addContent(content);

            List<IAttribute> optionalAttributes = new ArrayList<>();

            //add signing time
            optionalAttributes.add(new SigningTimeAttr(Calendar.getInstance()));
            //add signature policy identifier
            optionalAttributes.add(new SignaturePolicyIdentifierAttr(TurkishESigProfile.P4_1));
            HashMap<String, Object> params = new HashMap<>();
            // The certificate validation policy reaches addSigner only through this params map.
            params.put(EParameters.P_CERT_VALIDATION_POLICY, CadesBase.getPolicy());
            // Both optional attributes, signing time and policy identifier, are built into the
            // list before this call.
            bs.addSigner(ESignatureType.TYPE_BES, eCertificate, signer, optionalAttributes, params);
            //Get the signed document as byte array;
            byte[] signedDocument = bs.getEncoded();
            //dto nesnesine datayi ekle.
            bsDTO.Data = signedDocument;
            //dto nesnesine imzalandi nesnesini ekle
            bsDTO.HasSign = true;
            //smartcardi kapat
            SmartCardManager.getInstance().logout();
            //isCompleted u true yapiyorum
            IsCompleted = true;
        } catch (SignatureException | ESYAException ex) {
            // Signing failures clear RecordObjects and copy the exception text into both Message
            // and ErrorMessage, so checkDTO later appends to that text.
            ex.printStackTrace();
            logger.error(ex.getMessage());
            SmartCardManager.getInstance().logout();
            bsDTO.Message = ex.getMessage();
            bsDTO.ErrorMessage = ex.getMessage();
            bsDTO.RecordObjects = null;
            bsDTO.HasError = true;
            bsDTO.HasSign = false;
            IsCompleted = true;

        }
    } catch (SmartCardException | LoginException ex) {
        // Card and login failures get the same handling as signing failures, including the logout.
        ex.printStackTrace();
        logger.error(ex.getMessage());
        SmartCardManager.getInstance().logout();
        bsDTO.Message = ex.getMessage();
        bsDTO.ErrorMessage = ex.getMessage();
        bsDTO.RecordObjects = null;
        bsDTO.HasError = true;
        bsDTO.HasSign = false;
        IsCompleted = true;
    }
  }
    
    /**
     * Loads the signature certificate with both flags false and reads subject, issuer and validity
     * fields; only the common name and title are logged. On ESYAException it marks bsDTO failed
     * with "Imza Bulunamadi!" and sets IsCompleted, which the constructor checks through HasError.
     */
    public void getCertInfo() {

        try {
            eCertificate = SmartCardManager.getInstance().getSignatureCertificate(false, false);
            EName subject = eCertificate.getSubject();
            EName issuer = eCertificate.getIssuer();
            Calendar start = eCertificate.getNotBefore();
            Calendar end = eCertificate.getNotAfter();
            String commonName = subject.getCommonNameAttribute();
            logger.info("commonName: " + commonName);
            String issuerCommonName = issuer.getCommonNameAttribute();
            // Issuer names over 36 characters keep the first 36 plus "...", so a 40-character name
            // becomes 39 characters; names of 36 or fewer pass unchanged.
            String newIssuerCN = issuerCommonName.length() > 36 ? issuerCommonName.substring(0, 36) + "..." : issuerCommonName;
            String serialNumber = subject.getSerialNumberAttribute();
            String title = subject.getTitleAttribute();
            logger.info("title: " + title);
            String startDate = null, endDate = null;
            // Two-digit day and month with a four-digit year, dot-separated; a null bound leaves
            // its string null.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            if (start != null) {
                startDate = format.format(start.getTime());
            }

            if (end != null) {
                endDate = format.format(end.getTime());
            }
        } catch (ESYAException ex) {
            ex.printStackTrace();
            logger.error(ex.getMessage());
            bsDTO.Message = "Imza Bulunamadi!";
            bsDTO.ErrorMessage = "Imza Bulunamadi!";
            bsDTO.HasError = true;
            bsDTO.HasSign = false;
            IsCompleted = true;
        }    
    }
    
    /**
     * Appends " Imzalama Basarisiz!" whenever HasSign is false; each call appends again, and a
     * null ErrorMessage becomes "null Imzalama Basarisiz!" by string concatenation.
     */
    public void checkDTO() {
      
      if (!bsDTO.HasSign) {
          bsDTO.RecordObjects = null;
          bsDTO.Message = bsDTO.Message + " Imzalama Basarisiz!";
          bsDTO.ErrorMessage = bsDTO.ErrorMessage + " Imzalama Basarisiz!";
      }

    }    
    
}
