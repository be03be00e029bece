/*
 * Signs data with a signature certificate on the smart card, doing all the work inside the
 * constructor and writing results and errors back into the given BeforeSignDTO. The constructor
 * picks a certificate through the SmartCardManager singleton and checks it against the requested
 * identity number. It then logs in with the DTO's PIN or one typed into a dialog, and through sign
 * turns either the KEP message (SignType 2) or every record object into a BES-type CMS signature.
 * The card session is logged out both on success and on the caught failures, and IsCompleted is
 * set afterwards. checkDTO, when called after construction, adds the failure suffix if no
 * signature was made.
 */
package solnonix;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tr.gov.tubitak.uekae.esya.api.asn.profile.TurkishESigProfile;
import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.PolicyReader;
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

public class Signer {

    /**
     * Uses SolnoNix.class as the logger name, so these messages carry that name rather than
     * Signer's.
     */
    private static Logger logger = LoggerFactory.getLogger(SolnoNix.class);

    protected BeforeSignDTO bsDTO;
    protected ECertificate eCertificate;
    /**
     * Set to true once the constructor has finished, whether signing succeeded or ended in one of
     * the caught exceptions; HasSign and HasError in the DTO tell which.
     */
    public Boolean IsCompleted = false;

    public Signer(BeforeSignDTO beforeSignDTO) {

        bsDTO = beforeSignDTO;
        try {
            // Exactly one filter is on: in qualified mode the certificate must carry the QC
            // statements extension, otherwise it must lack it. The card connection opened here is
            // reused for the login below.
            eCertificate = SmartCardManager.getInstance().getSignatureCertificate(SolnoNix.isQualified(), !SolnoNix.isQualified());
            String serialNumber = eCertificate.getSubject().getSerialNumberAttribute();
            logger.info("serialNumber: " + serialNumber);
            // The check runs only when the request names an identity number, which must equal the
            // subject's serialNumber attribute; a certificate without that attribute gives null
            // and so fails any non-empty number.
            if (bsDTO.IdentityNumber != null && !bsDTO.IdentityNumber.isEmpty() && !bsDTO.IdentityNumber.equals(serialNumber)) {
                throw new ESYAException("Kimlik Numarasi Sertifikadaki ile Uyusmuyor!");
            }

            String password = bsDTO.ESignPassword;
            // A PIN in the request skips the dialog; if the dialog is cancelled, askPassword
            // returns null and that null is passed on to login.
            if (password == null || password.isEmpty()) {
                password = askPassword();
            }
            BaseSigner signer = SmartCardManager.getInstance().getSigner(password, eCertificate);

            //imza zamani sunucudan, alinamazsa yerel saat
            Calendar signingTime = Calendar.getInstance();
            long serverTime = SolnoNix.getTimeForSigner();
            // getTimeForSigner's zero return is the no-answer case; any other value, in
            // milliseconds since the epoch, replaces the local time.
            if (serverTime != 0) {
                signingTime.setTimeInMillis(serverTime);
            }
            // One attribute list and one parameter map serve every signature made below, so all
            // records carry the same signing time and policy identifier.
            List<IAttribute> optionalAttributes = new ArrayList<>();
            optionalAttributes.add(new SigningTimeAttr(signingTime));
            optionalAttributes.add(new SignaturePolicyIdentifierAttr(TurkishESigProfile.P4_1));
            HashMap<String, Object> params = new HashMap<>();
            // A missing or unreadable policy file throws ESYAException here, before anything is
            // signed, and ends in the catch block.
            params.put(EParameters.P_CERT_VALIDATION_POLICY, PolicyReader.readValidationPolicy(bsDTO.PolicyFile));

            // SignType 2 signs only the KEP message, as UTF-8 bytes, into KepSignedData; any other
            // value signs each record object in order and leaves KepSignedData untouched.
            if (bsDTO.SignType == 2) {
                bsDTO.KepSignedData = sign(bsDTO.KepMessage.getBytes(StandardCharsets.UTF_8), signer, optionalAttributes, params);
            } else {
                // A failure on one record stops the loop; earlier records already hold SignedData,
                // but the catch block drops the whole RecordObjects array.
                for (RecordObject recordObject : bsDTO.RecordObjects) {
                    recordObject.SignedData = sign(recordObject.Data, signer, optionalAttributes, params);
                    recordObject.IsHasSign = true;
                }
            }
            // Reached only after every signature succeeded, so HasSign never marks a partly signed
            // request.
            bsDTO.HasSign = true;
            //smartcardi kapat
            SmartCardManager.getInstance().logout();
        } catch (SignatureException | ESYAException ex) {
            ex.printStackTrace();
            logger.error(ex.getMessage());
            SmartCardManager.getInstance().logout();
            // Message and ErrorMessage both get the exception text; checkDTO appends its failure
            // suffix to both.
            bsDTO.Message = ex.getMessage();
            bsDTO.ErrorMessage = ex.getMessage();
            bsDTO.RecordObjects = null;
            bsDTO.HasError = true;
            bsDTO.HasSign = false;
        }
        IsCompleted = true;
    }

    /**
     * Builds a new BaseSignedData on each call, so every record gets its own CMS structure with
     * the data as its content, signed as BES with the card certificate and the shared attributes.
     * Returns that structure's encoding.
     */
    private byte[] sign(byte[] data, BaseSigner signer, List<IAttribute> optionalAttributes, HashMap<String, Object> params) throws SignatureException, ESYAException {
        BaseSignedData bs = new BaseSignedData();
        bs.addContent(new SignableByteArray(data));
        bs.addSigner(ESignatureType.TYPE_BES, eCertificate, signer, optionalAttributes, params);
        return bs.getEncoded();
    }

    private static String askPassword() {
        JPasswordField passwordField = new JPasswordField(12);
        int answer = JOptionPane.showConfirmDialog(null, passwordField, "E-İmza PIN Giriniz", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Only the OK button returns the typed PIN; Cancel or closing the dialog returns null.
        return answer == JOptionPane.OK_OPTION ? new String(passwordField.getPassword()) : null;
    }

    public void checkDTO() {

      // On a failed signing, clears RecordObjects and appends " Imzalama Basarisiz!" to both
      // messages: "PIN hatali!" becomes "PIN hatali! Imzalama Basarisiz!", and a null message
      // becomes "null Imzalama Basarisiz!" by string concatenation.
      if (!bsDTO.HasSign) {
          bsDTO.RecordObjects = null;
          bsDTO.Message = bsDTO.Message + " Imzalama Basarisiz!";
          bsDTO.ErrorMessage = bsDTO.ErrorMessage + " Imzalama Basarisiz!";
      }

    }

}
