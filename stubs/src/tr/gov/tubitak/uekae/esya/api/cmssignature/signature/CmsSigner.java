// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
// convert() asks the time-stamp server (RFC 3161 over HTTP, the user number and password sent as HTTP Basic
// authentication) for a token over the signature value and adds it as the signature-time-stamp attribute.
// The rest of ES-XLong and ESA (certificate and revocation values, archive time-stamps) is not rebuilt.
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import tr.gov.tubitak.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

/** One signer of a BaseSignedData. */
public class CmsSigner {

    private final BaseSignedData owner;
    private final SignerInformation signerInformation;

    CmsSigner(BaseSignedData owner, SignerInformation signerInformation) {
        this.owner = owner;
        this.signerInformation = signerInformation;
    }

    /**
     * The type argument is never read in this stub: every call adds only the signature time-stamp,
     * whatever type is asked for, whereas the ESYA library's convert builds the signature type it
     * is given.
     */
    public void convert(ESignatureType type, Map<String, Object> params) throws CMSSignatureException {
        TSSettings settings = (TSSettings) params.get(EParameters.P_TSS_INFO);
        TimeStampToken token = requestTimeStamp(settings, signerInformation.getSignature());
        AttributeTable unsigned = signerInformation.getUnsignedAttributes();
        if (unsigned == null) {
            unsigned = new AttributeTable(new Hashtable<>());
        }
        unsigned = unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure());
        owner.replaceSigner(signerInformation, SignerInformation.replaceUnsignedAttributes(signerInformation, unsigned));
    }

    private static TimeStampToken requestTimeStamp(TSSettings settings, byte[] data) throws CMSSignatureException {
        try {
            byte[] digest = MessageDigest.getInstance(settings.getDigestAlg().getName()).digest(data);
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            TimeStampRequest request = generator.generate(settings.getDigestAlg().getOID(), digest, BigInteger.valueOf(System.nanoTime()));

            HttpURLConnection connection = (HttpURLConnection) new URL(settings.getHostUrl()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            String user = settings.getCustomerId() + ":" + settings.getCustomerPassword();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new CMSSignatureException("Zaman damgasi sunucusu istegi reddetti: HTTP " + status);
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new CMSSignatureException("Zaman damgasi alinamadi: " + response.getStatusString());
            }
            return response.getTimeStampToken();
        } catch (CMSSignatureException e) {
            throw e;
        } catch (Exception e) {
            throw new CMSSignatureException("Zaman damgasi alinamadi: " + e.getMessage(), e);
        }
    }
}
