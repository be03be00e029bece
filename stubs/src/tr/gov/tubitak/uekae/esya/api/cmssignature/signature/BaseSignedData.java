// Stands in for the TÜBİTAK ESYA e-signature API, which no registry serves: written from this project's calls.
// CMS SignedData with the content encapsulated, built and parsed with BouncyCastle.
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.tubitak.uekae.esya.api.cmssignature.ISignable;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.IAttribute;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public class BaseSignedData {

    private ISignable content;
    private CMSSignedData signedData;

    public BaseSignedData() {
    }

    /** Parses a signature; bytes that are none throw. */
    public BaseSignedData(byte[] encoded) throws CMSSignatureException {
        try {
            signedData = new CMSSignedData(encoded);
        } catch (Exception e) {
            throw new CMSSignatureException("Imza okunamadi: " + e.getMessage(), e);
        }
    }

    public void addContent(ISignable content) {
        this.content = content;
    }

    /** Signs the content with the signer and adds the certificate, ESS signing-certificate-v2 and the attributes. */
    public void addSigner(ESignatureType type, ECertificate certificate, BaseSigner signer,
            List<IAttribute> optionalAttributes, Map<String, Object> params) throws CMSSignatureException {
        // The type and the params map are never read here, so every type gives the same signature
        // and no certificate validation policy is applied. The ESYA API instead builds a signature
        // of the given type and checks the signer's certificate against the validation policy in
        // the params before it signs.
        try {
            X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            for (IAttribute attribute : optionalAttributes) {
                attributes.add(attribute.toAttribute());
            }
            byte[] certHash = MessageDigest.getInstance("SHA-256").digest(holder.getEncoded());
            IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(holder.getIssuer())), holder.getSerialNumber());
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2(certHash, issuerSerial)))));

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                    .build(new CardContentSigner(signer), holder));
            generator.addCertificate(holder);
            signedData = generator.generate(new CMSProcessableByteArray(content.getContentData()), true);
        } catch (Exception e) {
            throw new CMSSignatureException("Imza olusturulamadi: " + e.getMessage(), e);
        }
    }

    public List<CmsSigner> getSignerList() {
        List<CmsSigner> signers = new ArrayList<>();
        for (SignerInformation signerInformation : signedData.getSignerInfos().getSigners()) {
            signers.add(new CmsSigner(this, signerInformation));
        }
        return signers;
    }

    void replaceSigner(SignerInformation oldSigner, SignerInformation newSigner) {
        List<SignerInformation> signers = new ArrayList<>(signedData.getSignerInfos().getSigners());
        signers.set(signers.indexOf(oldSigner), newSigner);
        signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
    }

    public byte[] getEncoded() throws CMSSignatureException {
        try {
            return signedData.getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new CMSSignatureException(e.getMessage(), e);
        }
    }

    /** Hands BouncyCastle's generator the signature that the card makes. */
    private static class CardContentSigner implements ContentSigner {

        private final BaseSigner signer;
        private final ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();

        CardContentSigner(BaseSigner signer) {
            this.signer = signer;
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new DefaultSignatureAlgorithmIdentifierFinder().find(signer.getAlgorithmName());
        }

        @Override
        public OutputStream getOutputStream() {
            return toBeSigned;
        }

        @Override
        public byte[] getSignature() {
            try {
                return signer.sign(toBeSigned.toByteArray());
            } catch (Exception e) {
                throw new RuntimeOperatorException(e.getMessage(), e);
            }
        }
    }
}
