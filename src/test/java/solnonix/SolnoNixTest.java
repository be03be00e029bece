/*
 * Drives the running SolnoNix listener end to end over HTTPS. OrgServer plays the organisation's
 * server and TimeStampServer the time-stamp service; both start on the ports named in SolnoNix's
 * properties, before the listener itself. Requests that expect a BeforeSignDTO answer go through
 * post, which sends JSON from the organisation's origin. Results are checked with BouncyCastle:
 * signatures against the card certificate, time-stamp tokens against the TSA certificate. Tests
 * share static state in SolnoNix (its Properties, PolicyFile and the smartcard.image system
 * property), so each test that changes it restores it in a finally block.
 */
package solnonix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import standin.OrgServer;
import standin.TimeStampServer;

/** Each request to the HTTPS listener as createHttpsServer() makes it, and the tray's update, against the stand-ins in stubs/. */
class SolnoNixTest {

    private static final String PIN = "<SMARTCARD_PIN>";
    private static final String IDENTITY = "12345678901";
    private static final ObjectMapper om = new ObjectMapper();
    /**
     * Trusts only the certificates in listener.p12, as set up in start; every test uses it.
     */
    private static HttpClient client;
    /**
     * Verifies the CMS signatures made with the card key, alias imza in card.p12.
     */
    private static X509Certificate cardCertificate;
    /**
     * Validates the time-stamp tokens that TimeStampServer issues.
     */
    private static X509Certificate tsaCertificate;

    @BeforeAll
    static void start() throws Exception {
        // Properties must be read before the servers start, since their ports and the TSA user and
        // password all come from them.
        SolnoNix.prepareDir();
        SolnoNix.readProperties();
        // OrgServer listens on the server URL's port, reports version 1.5 and serves downloads
        // from target, so a file missing there answers 404.
        OrgServer.start(new URL(SolnoNix.getServerURL()).getPort(), "1.5", Paths.get("stubs/keys/listener.p12"), Paths.get("target"));
        // TimeStampServer accepts only the user and password in SolnoNix's properties, so the
        // listener's time-stamp requests authenticate unless a test changes them.
        TimeStampServer.start(new URL(SolnoNix.Properties.getProperty("timeSignatureURL")).getPort(), "stubs/keys/tsa.p12", "tsa-keystore",
                SolnoNix.Properties.getProperty("timeSignatureUser"), SolnoNix.Properties.getProperty("timeSignaturePass"));
        // Started after both servers are listening.
        SolnoNix.createHttpsServer();

        KeyStore listener = keyStore("stubs/keys/listener.p12", "KEYSTORE_PASSWORD");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // Trust comes from the listener's own keystore, so the HTTPS handshake succeeds only when
        // the listener presents a certificate from listener.p12.
        tmf.init(listener);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(ssl).build();
        cardCertificate = (X509Certificate) keyStore("stubs/keys/card.p12", PIN).getCertificate("imza");
        tsaCertificate = (X509Certificate) keyStore("stubs/keys/tsa.p12", "tsa-keystore").getCertificate("tsa");
    }

    @Test
    void homeAndCheck() throws Exception {
        HttpResponse<String> home = client.send(HttpRequest.newBuilder(uri("/")).build(), HttpResponse.BodyHandlers.ofString());
        // The root path answers with a fixed banner, and /Check with an empty 200 body.
        assertEquals("AtaBaum UBYS Signer Client Service...", home.body());
        HttpResponse<String> check = client.send(HttpRequest.newBuilder(uri("/Check")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, check.statusCode());
        assertEquals("", check.body());
    }

    @Test
    void plainListenerServesTheSameHandlers() throws Exception {
        // Opens the plain HTTP listener on port 4025 beside the HTTPS one on 4026; the same client
        // works because no TLS is involved.
        SolnoNix.createHttpServer();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:4025/")).build();
        assertEquals("AtaBaum UBYS Signer Client Service...", client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void signEypSignsEachRecord() throws Exception {
        BeforeSignDTO result = signEyp(PIN, IDENTITY, "birinci kayit", "ikinci kayit");
        assertTrue(result.HasSign);
        // Each record is signed separately, so each SignedData must hold its own text and verify
        // with the card certificate.
        assertVerifies(result.RecordObjects[0].SignedData, "birinci kayit".getBytes());
        assertVerifies(result.RecordObjects[1].SignedData, "ikinci kayit".getBytes());
        assertTrue(result.RecordObjects[1].IsHasSign);
    }

    @Test
    void signKepAsksForPin() throws Exception {
        // The KEP request carries no PIN, so signKep answers the PIN dialog; the signed content is
        // the message's UTF-8 bytes.
        assertVerifies(signKep().KepSignedData, "kep iletisi".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signMuhurReturnsSeal() throws Exception {
        BeforeSignDTO request = new BeforeSignDTO();
        request.Data = "muhur".getBytes();
        BeforeSignDTO result = post("/SignMuhur", request);
        assertTrue(result.HasSign);
        assertVerifies(result.Data, "muhur".getBytes());
        // The same request sent from another origin must be refused with 403.
        assertEquals(403, send("/SignMuhur", request, "https://baska.example").statusCode());
    }

    @Test
    void signingFailures() throws Exception {
        // Each failure comes back with HasError, the cause followed by the failure suffix, and no
        // records: first for a wrong PIN, then for an identity number unlike the certificate's
        // serial number.
        assertFailed(signEyp("yanlis", IDENTITY, "x"), "PIN hatali!");
        assertFailed(signEyp(PIN, "11111111111", "x"), "Kimlik Numarasi Sertifikadaki ile Uyusmuyor!");

        BeforeSignDTO muhur = new BeforeSignDTO();
        muhur.Data = "muhur".getBytes();
        String policyFile = SolnoNix.PolicyFile;
        // Points the policy at a file that does not exist; the finally block restores it because
        // SolnoNix.PolicyFile is static and later tests rely on it.
        SolnoNix.PolicyFile = "config/yok.xml";
        try {
            assertFailed(post("/SignMuhur", muhur), "Politika dosyasi okunamadi: config/yok.xml");
        } finally {
            SolnoNix.PolicyFile = policyFile;
        }

        // Without the smartcard.image property no card is found; restoring it assumes it was set,
        // because System.setProperty rejects a null value.
        String image = System.clearProperty("smartcard.image");
        try {
            assertFailed(signEyp(PIN, IDENTITY, "x"), "Kart okuyucuda kart bulunamadi!");
            // Without a card, seal signing reports that no signature was found rather than that no
            // card was found.
            assertFailed(post("/SignMuhur", muhur), "Imza Bulunamadi!");
        } finally {
            System.setProperty("smartcard.image", image);
        }
    }

    @Test
    void timeStampAddsTokenToEachRecord() throws Exception {
        BeforeSignDTO signed = signEyp(PIN, IDENTITY, "birinci kayit", "ikinci kayit");
        BeforeSignDTO result = timeStamp(signed);
        // An empty Message marks a successful time-stamp call.
        assertEquals("", result.Message);
        for (RecordObject record : result.RecordObjects) {
            assertTimeStamped(record.SignedData);
        }
    }

    @Test
    void kepTimeStampAddsToken() throws Exception {
        BeforeSignDTO request = new BeforeSignDTO();
        // The KEP signature goes in as Data and comes back time-stamped in SignedData.
        request.Data = signKep().KepSignedData;
        BeforeSignDTO result = post("/KepTimeStamp", request);
        assertEquals("", result.Message);
        assertTimeStamped(result.SignedData);
    }

    @Test
    void timeStampFailures() throws Exception {
        BeforeSignDTO signed = signEyp(PIN, IDENTITY, "kayit");
        // Properties.setProperty returns the previous value, which the finally block puts back;
        // the wrong password makes TimeStampServer answer 401.
        String password = (String) SolnoNix.Properties.setProperty("timeSignaturePass", "yanlis");
        try {
            BeforeSignDTO refused = timeStamp(signed);
            assertEquals("Zaman damgasi sunucusu istegi reddetti: HTTP 401", refused.Message);
            // A refused request leaves the record without SignedData.
            assertNull(refused.RecordObjects[0].SignedData);
        } finally {
            SolnoNix.Properties.setProperty("timeSignaturePass", password);
        }

        // remove also returns the old value; with no user set, the call answers with its own
        // message.
        String user = (String) SolnoNix.Properties.remove("timeSignatureUser");
        try {
            assertEquals("Zaman Damgasi Bilgileri Eksik!", timeStamp(signed).Message);
        } finally {
            SolnoNix.Properties.setProperty("timeSignatureUser", user);
        }
    }

    @Test
    void updateDownloadFailureIsNotSwallowed() {
        // OrgServer finds no Yok.jar in target and answers 404, which the download must surface as
        // IOException.
        assertThrows(IOException.class, () -> TrayClass.getFileFromUrl(SolnoNix.getServerURL() + "/ERMS/Record/SolnoNix/Yok.jar", "target/Yok.jar"));
    }

    /**
     * Builds an EYP request with one record per string, each holding that string's bytes in the
     * platform charset, and posts it to /SignEyp.
     */
    private static BeforeSignDTO signEyp(String pin, String identityNumber, String... records) throws Exception {
        BeforeSignDTO request = new BeforeSignDTO();
        request.ESignPassword = pin;
        request.IdentityNumber = identityNumber;
        request.RecordObjects = new RecordObject[records.length];
        for (int i = 0; i < records.length; i++) {
            request.RecordObjects[i] = new RecordObject();
            request.RecordObjects[i].Data = records[i].getBytes();
        }
        return post("/SignEyp", request);
    }

    private static BeforeSignDTO signKep() throws Exception {
        BeforeSignKepDTO request = new BeforeSignKepDTO();
        request.HidForKepMessage = "kep iletisi";
        request.IdentityNumber = IDENTITY;
        // A daemon thread answers the dialog, so it cannot keep the JVM alive if no dialog
        // appears; it must start before post, which blocks until the listener replies.
        Thread answer = new Thread(() -> answerPinDialog(PIN));
        answer.setDaemon(true);
        answer.start();
        BeforeSignDTO result = post("/SignKep", request);
        // The DTO's message is shown if signing failed.
        assertTrue(result.HasSign, result.Message);
        return result;
    }

    /**
     * Sends the records back for time-stamping, with each SignedData moved into Data and
     * SignedData cleared. The records are changed in place, so calling this twice with the same
     * object, as timeStampFailures does, sends null Data the second time.
     */
    private static BeforeSignDTO timeStamp(BeforeSignDTO signed) throws Exception {
        BeforeSignDTO request = new BeforeSignDTO();
        request.RecordObjects = signed.RecordObjects;
        for (RecordObject record : request.RecordObjects) {
            record.Data = record.SignedData;
            record.SignedData = null;
        }
        return post("/TimeStamp", request);
    }

    /** Types the PIN into the password dialog that Signer opens, as the user would, and presses OK. */
    private static void answerPinDialog(String pin) {
        // Polls every 100 ms, up to 300 times (about 30 seconds), and answers only the first
        // showing window that holds both a password field and an option pane; an interrupt ends
        // the wait.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                JPasswordField field = window.isShowing() ? find(window, JPasswordField.class) : null;
                JOptionPane pane = field == null ? null : find(window, JOptionPane.class);
                if (pane != null) {
                    // The field and pane are changed on the Swing event thread; setting OK_OPTION
                    // closes the dialog, so showConfirmDialog returns OK and the PIN is read from
                    // the field.
                    SwingUtilities.invokeLater(() -> {
                        field.setText(pin);
                        pane.setValue(JOptionPane.OK_OPTION);
                    });
                    return;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Depth-first search that returns the first match, the component itself included, or null when
     * the tree has none.
     */
    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Checks the embedded content and the first signer's signature against the card certificate; a
     * structure with no signer throws NoSuchElementException from next.
     */
    private static SignerInformation assertVerifies(byte[] signature, byte[] content) throws Exception {
        CMSSignedData signedData = new CMSSignedData(signature);
        assertArrayEquals(content, (byte[]) signedData.getSignedContent().getContent());
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cardCertificate)));
        return signer;
    }

    private static void assertTimeStamped(byte[] signature) throws Exception {
        SignerInformation signer = new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next();
        // The token sits in the signer's unsigned attributes; if that attribute is missing, get
        // returns null and the next line throws.
        Attribute attribute = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        TimeStampToken token = new TimeStampToken(new CMSSignedData(attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate));
        // The token's message imprint must equal the SHA-256 digest of the signer's signature
        // value, so the token covers that signature rather than the content.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
    }

    private static void assertFailed(BeforeSignDTO result, String message) {
        assertTrue(result.HasError);
        // The expected text is the cause followed by the suffix, for example "PIN hatali! Imzalama
        // Basarisiz!".
        assertEquals(message + " Imzalama Basarisiz!", result.Message);
        assertNull(result.RecordObjects);
    }

    /** Posts as the organisation's page does, from its origin, and reads the answer as that page may. */
    private static BeforeSignDTO post(String path, Object body) throws Exception {
        HttpResponse<byte[]> response = send(path, body, SolnoNix.getServerURL());
        // The listener must echo the allowed origin in Access-Control-Allow-Origin, which a
        // browser page needs before it may read the answer.
        assertEquals(SolnoNix.getServerURL(), response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        return om.readValue(response.body(), BeforeSignDTO.class);
    }

    private static HttpResponse<byte[]> send(String path, Object body, String origin) throws Exception {
        // The Origin header is set by hand so that tests can pose either as the organisation's
        // page or as another site.
        HttpRequest request = HttpRequest.newBuilder(uri(path)).header("Origin", origin).POST(HttpRequest.BodyPublishers.ofByteArray(om.writeValueAsBytes(body))).build();
        return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    private static URI uri(String path) {
        // The HTTPS listener is expected on port 4026.
        return URI.create("https://localhost:4026" + path);
    }

    private static KeyStore keyStore(String file, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }
}
