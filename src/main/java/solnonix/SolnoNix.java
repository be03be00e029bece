/*
 * Runs a desktop signing helper. At startup it fills the shared directory fields, loads
 * Signer.properties, compares its own version with the one the configured server reports, possibly
 * installs an update, loads the signing library's licence and then starts an HTTPS listener on
 * port 4026. Browser pages post JSON to the handler paths. The signing handlers hand the decoded
 * BeforeSignDTO to Signer or MuhurSigner, poll until IsCompleted and return bsDTO as JSON, while
 * the timestamp handlers upgrade existing CMS signatures themselves through the ESYA API. The
 * static fields set by prepareDir and readProperties are read by every handler and getter, so
 * those two calls must run first.
 */
package solnonix;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.PolicyReader;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.util.LicenseUtil;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

/**
 * Every member is static, so configuration and directory paths are process-wide and shared by all
 * handler instances and threads.
 */
public class SolnoNix {

    // <editor-fold defaultstate="collapsed" desc="Definitions">
    public static Logger logger = LoggerFactory.getLogger(SolnoNix.class);

    /**
     * Set by prepareDir to the working directory plus a trailing separator, the same value BaseDir
     * gets.
     */
    protected static String RootDir;
    protected static String BaseDir;
    /**
     * Ends with a separator so file names are appended directly. For example, a working directory
     * of /opt/app gives /opt/app/data/ and the test file /opt/app/data/Deneme_ES.p7s.
     */
    protected static String DataDir;
    protected static String LicenceDir;
    protected static String LogsDir;
    protected static String ImageDir;
    /**
     * Absolute path of config/certval-policy.xml under BaseDir. The handlers copy it into each
     * DTO, and the timestamp handlers pass it to PolicyReader.
     */
    protected static String PolicyFile;
    /**
     * Null until readProperties runs; getServerURL, getAllowedOrigin and the handlers all
     * dereference it, so readProperties must be called before any of them.
     */
    protected static Properties Properties;

    /**
     * Starts as true and is exposed through isQualified.
     */
    protected static boolean IsQualified = true;
    /**
     * Compared numerically with the server's version after Double.parseDouble. For example, "1.5"
     * becomes 1.5 and a server answer of 1.6 takes the update path.
     */
    protected static String Version = "1.5";

    // </editor-fold>
    public static void main(String[] args)
    {

        // <editor-fold defaultstate="collapsed" desc="Mac için Kütüphane Yolu Ekleniyor" >
        String osName = System.getProperty("os.name");
        // The smartcardio library property has to be set before any card access happens, so it is
        // the first thing done on macOS.
        if (osName.startsWith("Mac")) {
            System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
        }

        // </editor-fold>
        // prepare directories
        prepareDir();

        // read properties file
        readProperties();

        /**
         * Güncelleme kontrolünü yapar. Eğer güncelleme mevcutsa ve windows işletim sistemindeyse kullanıcı "Evet" denileği takdirde msi indirip, bunu çalıştırır.
         * Eğer güncelleme mevcutsa fakat işletim sistemi mac ise; uygulamanın güncellenmesi gerektiğine dair kullanıcyı uyarır.
         */
        logger.info("Versiyon: " + Version);
        // Returns 0 when the server cannot be reached or its answer cannot be parsed, so a failed
        // check never triggers the update branch.
        double serverVersion = checkServerVersion();
        // Versions are compared as decimals, so "1.10" parses to 1.1, which counts as lower than
        // 1.5.
        double dValidVersion = Double.parseDouble(Version);

        // Only a strictly greater server version counts as an update; an equal one continues
        // silently.
        if(serverVersion > dValidVersion)
        {
            logger.info("Güncelleme gerekli!");
            Properties.getProperty("ForcedUpdate");
            /**
             * Güncelleme kontrolü ve msi çalıştırılması.
             */
            if(osName.startsWith("Windows"))
            {
                int answer = updateQuestion();

                // updateQuestion returns the index of the chosen button. "Evet" is index 0, which
                // equals YES_OPTION. "Hayır" gives 1 and closing the dialog gives -1, and both
                // skip the update.
                if(answer == JOptionPane.YES_OPTION) {
                    // downloadAndUpdate ends the process whether it succeeds or fails, so startup
                    // does not continue after a yes answer.
                    downloadAndUpdate();
                }
            }
            else if(osName.startsWith("Mac"))
            {
                // On macOS the user is only told about the newer version. Startup then continues
                // with the current one.
                JOptionPane.showMessageDialog(null, "Uygulamanın " + Double.toString(serverVersion) + " versiyonu bulunmaktadır," +
                        " lütfen uygulamayı imza.example adresinden güncelleyiniz! \n\n" +
                        "Geçerli Versiyon: " + Version);
            }
        }

        // check license
        checkLicense();

        new HostProcess().addHostFile();
        
        new TrayClass();

        // create https listener
        createHttpsServer();

         // createHttpsServer returns as soon as the server has started, and any failure inside it
         // exits the process, so this message is only logged when the listener is running.
         logger.info("HTTPSListener is started");
    }
    
    /**
     * Fetches the licence XML from serverURL plus /SolnoNix/lisans.xml and installs it in
     * LicenseUtil. Any failure is only printed, so startup goes on without a loaded licence.
     */
    protected static void checkLicense(){  
        try {
            logger.info("Lisans: " + getServerURL() + "/SolnoNix/lisans.xml");
            LicenseUtil.setLicenseXml(new URL(getServerURL() + "/SolnoNix/lisans.xml").openStream());
            Date expirationDate = LicenseUtil.getExpirationDate();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            logger.info("License expiration date :"+ dateFormat.format(expirationDate));
        } catch (Exception e) 
        {
            e.printStackTrace();
        }
       
    }

    /**
     * Falls back to the built-in URL when the key is missing, including when the settings file was
     * absent and Properties is empty.
     */
    protected static String getServerURL() {
        return Properties.getProperty("serverURL", "https://imza.example");
    }

    /**
     * İmza ve zaman damgası isteklerine yalnızca kurumun sayfalarından (allowedOrigin, yoksa serverURL) izin verilir.
     */
    protected static String getAllowedOrigin() {
        // Falls back to serverURL. The comparison in checkOrigin is an exact string match, so a
        // configured value ending in "/" never matches a browser Origin header, which has no
        // trailing slash.
        return Properties.getProperty("allowedOrigin", getServerURL());
    }

    /**
     * Returns false only after it has already sent a 403 and closed the exchange, so callers must
     * return at once without touching the exchange. Requests that carry no Origin header pass.
     */
    protected static boolean checkOrigin(HttpExchange exchange) throws IOException {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        if (origin != null && !origin.equals(getAllowedOrigin())) {
            logger.error("Izin verilmeyen kaynak: " + origin);
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return false;
        }
        return true;
    }

    protected static String getRootDir() {
        return RootDir;
    }
    protected static String getBaseDir() {
        return BaseDir;
    }
    protected static String getDataDir() {
        return DataDir;
    }
    
    protected static String getLicenceDir() {
        return LicenceDir;
    }

    protected static String getPolicyFile() {
        return PolicyFile;
    }
    
    protected static boolean isQualified() {
        return IsQualified;
    }

    /**
     * Derives every path from the working directory and creates the base, data and logs folders
     * when they are missing. Any exception exits the process with status 0.
     */
    public static void prepareDir() {
        try {
            RootDir = System.getProperty("user.dir") + File.separator;
            logger.info("RootDir: " + RootDir);

            BaseDir = System.getProperty("user.dir") + File.separator;
            logger.info("BaseDir: " + BaseDir);

            DataDir = BaseDir + "data" + File.separator;
            logger.info("DataDir: " + DataDir);

            LogsDir = BaseDir + "logs" + File.separator;
            logger.info("LogsDir: " + LogsDir);
            
            LicenceDir = BaseDir + "lisans" + File.separator;
            logger.info("LicenceDir: " + LicenceDir);
            
            PolicyFile = BaseDir + "config" + File.separator + "certval-policy.xml";
            logger.info("PolicyFile: " + PolicyFile);

            // prepare
            File baseDirFile = new File(BaseDir);
            // BaseDir is the working directory, so it normally exists already and this branch
            // rarely runs.
            if (!baseDirFile.exists()) {
                baseDirFile.mkdirs();
            }

            File dataDirFile = new File(DataDir);
            if (!dataDirFile.exists()) {
                dataDirFile.setReadable(true);
                dataDirFile.setWritable(true);
                dataDirFile.mkdirs();
            }

            File logsDirFile = new File(LogsDir);
            if (!logsDirFile.exists()) {
                logsDirFile.setReadable(true);
                logsDirFile.setWritable(true);
                logsDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage());
            System.exit(0);
        }
    }

    /**
     * A missing settings file shows an error dialog but startup continues with an empty
     * Properties, so every getter uses its default and keystorePassword becomes empty. Read errors
     * are only printed.
     */
    public static void readProperties() {
        Properties = new Properties();

        try {
            logger.info("Settings File: " + BaseDir + "Signer.properties");
            File file = new File(BaseDir + "Signer.properties");

            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                Properties.load(fileInputStream);
                fileInputStream.close();
            } else {
                JOptionPane.showMessageDialog(null, 
                                              "Settings dosyası bulunamadı!", 
                                              "Örnek Kurum E-İmza Uygulaması", 
                                              JOptionPane.ERROR_MESSAGE);
            }

        } catch (IOException iOException) {
            System.out.println("Settings dosyası okunamadı!");
            iOException.printStackTrace();
        }
    }

    /**
     * With DEFAULT_OPTION and custom labels, the dialog returns the index of the chosen label, or
     * -1 when it is closed.
     */
    private static int updateQuestion()
    {
        String[] options = { "Evet", "Hayır" };
        return JOptionPane.showOptionDialog(null, "Yeni bir güncelleme mevcut. Güncellemeyi yüklemek istiyor musunuz?",
                "Güncelleme Bildirimi", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, null);
    }

    /**
     * Downloads the installer from serverURL plus /SolnoNix.msi into an installer folder, starts
     * msiexec on it and then exits the process. Every path through the method ends in System.exit.
     */
    private static void downloadAndUpdate()
    {
        try {
            String fileURL = getServerURL() + "/SolnoNix.msi";
            // Uses a literal backslash separator because main calls this only on Windows.
            String toSaveDir = BaseDir + "installer\\";
            File dir = new File(toSaveDir);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            String toSave = toSaveDir + "SolnoNix.msi";

            File setupFile = new File(toSave);
            // Removes an installer left over from an earlier run before the new download is
            // written.
            if (setupFile.exists())
            {
                setupFile.delete();
            }

            URL url = new URL(fileURL);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

            InputStream inputStream = httpConn.getInputStream();

            FileOutputStream outputStream = new FileOutputStream(toSave);
            int bytesRead = -1;
            // BUFFER_SIZE is the 4096-byte constant declared at the end of the class. The copy
            // loop writes only the bytesRead bytes of each chunk.
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();
            inputStream.close();
            httpConn.disconnect();

            try {
                // The path is quoted so that a working directory containing spaces is still passed
                // to msiexec as one argument.
                String command = "msiexec /i \"" + toSave + "\"";
                Runtime runtime = Runtime.getRuntime();
                runtime.exec(command);
            } catch (Exception e) {
                // A failure to launch the installer is only printed. The exit below still runs, so
                // the user is left with no running instance.
                e.printStackTrace();
            }

            System.exit(0);

        } catch (Exception e) {
            // Errors during download or file handling are shown together with their message before
            // the process exits.
            JOptionPane.showMessageDialog(null, "Son sürüm indirilirken hata alındı. " + e.getMessage());
            System.exit(0);
        }
    }

    /**
     * Plain HTTP variant on port 4025 with the same handler set. main starts only the HTTPS
     * variant.
     */
    public static void createHttpServer() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(4025), 0);

            server.createContext("/", new Home());
            server.createContext("/Check", new Check());
            
            server.createContext("/SignEyp", new SignEyp());
            server.createContext("/SignKep", new SignKep());
            server.createContext("/SignMuhur", new SignMuhur());
            server.createContext("/TimeStamp", new TimeStamp());
            server.createContext("/KepTimeStamp", new KepTimeStamp());

            // With a null executor the server runs handlers on its own dispatcher thread. Requests
            // are therefore handled one at a time, and a handler waiting on a signer holds up
            // every other request.
            server.setExecutor(null); // creates a default executor
            server.start();

            logger.info("HttpServer is started");
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
            System.exit(0);
        }

    }

    /**
     * The TLS key material is downloaded from serverURL at startup and loaded with the
     * keystorePassword setting (empty by default). The same store serves as both key and trust
     * source. Any failure exits the process.
     */
    public static void createHttpsServer()
    {
        try
        {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(4026), 0);
            SSLContext sslContext = SSLContext.getInstance("TLS");

            // initialise the keystore
            char[] password = Properties.getProperty("keystorePassword", "").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            logger.info("Sertifika: " + getServerURL() + "/SolnoNix/ataBaumUbysClient.pfx");
            // Because the store is fetched over the network, an unreachable server makes this
            // throw an IOException, and the catch below ends the process.
            keyStore.load(new URL(getServerURL() + "/SolnoNix/ataBaumUbysClient.pfx").openStream(), password);

            // setup the key manager factory
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            // The private key is unlocked with the same password as the store itself.
            kmf.init(keyStore, password);

            // setup the trust manager factory
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(keyStore);

            // Passing null for the SecureRandom makes the context use the platform default source.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            // The server calls configure for each new connection. The key material comes from
            // sslContext above, while the connection parameters are taken from the JVM's default
            // context.
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext)
            {
                @Override
                public void configure(HttpsParameters params)
                {
                    try
                    {
                        // initialise the SSL context
                        SSLContext c = SSLContext.getDefault();
                        SSLEngine engine = c.createSSLEngine();
                        params.setNeedClientAuth(false);
                        params.setCipherSuites(engine.getEnabledCipherSuites());
                        params.setProtocols(engine.getEnabledProtocols());

                        // get the default parameters
                        SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
                        // Once setSSLParameters is called, these parameters take precedence over
                        // the cipher suites, protocols and client-auth values set just above.
                        params.setSSLParameters(defaultSSLParameters);
                    } catch (NoSuchAlgorithmException e)
                    {
                        e.printStackTrace();
                        logger.error(e.getMessage());
                        // A failure inside the per-connection callback ends the whole process, not
                        // just that connection.
                        System.exit(0);
                    }
                }
            });

            server.createContext("/", new Home());
            server.createContext("/Check", new Check());

            server.createContext("/SignEyp", new SignEyp());
            server.createContext("/SignKep", new SignKep());
            server.createContext("/SignMuhur", new SignMuhur());
            server.createContext("/TimeStamp", new TimeStamp());
            server.createContext("/KepTimeStamp", new KepTimeStamp());

            server.setExecutor(null); // creates a default executor
            server.start();

            logger.info("HttpsServer is started");

        } catch (IOException e)
        {
            e.printStackTrace();
            logger.error(e.getMessage());

            // A bind failure with this message means another instance already holds port 4026. The
            // user gets a dialog before the process exits.
            if (e.getMessage().contains("Address already in use")) {
                JOptionPane.showMessageDialog(null, 
                                              "Uygulama Zaten Çalışıyor!", 
                                              "Örnek Kurum E-İmza Uygulaması", 
                                              JOptionPane.ERROR_MESSAGE);
            }
            System.exit(0);

        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException | CertificateException | UnrecoverableKeyException e)
        {
            e.printStackTrace();
            logger.error(e.getMessage());
            System.exit(0);
        }

    }



    // <editor-fold defaultstate="collapsed" desc="HttpHandlers">

    public static class Home implements HttpHandler {

        /**
         * Answers any path not matched by a more specific context with a fixed banner. The
         * wildcard CORS header lets any page read the banner.
         */
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            
        	logger.info("Home");
        	
            Headers responseHeader = exchange.getResponseHeaders();
            
            String banner = "AtaBaum UBYS Signer Client Service...";
            responseHeader.add("Access-Control-Allow-Origin", "*");

            // banner.length() is used as the byte count; it is correct only because the banner is
            // plain ASCII, so characters and bytes match one for one.
            exchange.sendResponseHeaders(200, banner.length());
            OutputStream out = exchange.getResponseBody();
            out.write(banner.getBytes());

            out.close();
        }
    }

    public static class Check implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {

            logger.info("Check");

            Headers responseHeader = exchange.getResponseHeaders();
            responseHeader.add("Access-Control-Allow-Origin", "*");

            // A length of 0 selects chunked encoding. Closing straight away sends an empty body,
            // so callers see only the 200 status with the wildcard CORS header.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        }
    }

    public static class SignEyp implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {

            logger.info("SignEyp");
            // checkOrigin has already answered and closed the exchange when it returns false.
            if (!checkOrigin(exchange)) {
                return;
            }
            
            ObjectMapper om = new ObjectMapper();

            InputStream in = exchange.getRequestBody(); //get the InputStream from the connection
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            logger.info("buffer start");
            int length;

            // Reads until end of stream, so the whole body is held in memory before it is parsed.
            while ((length = in.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            logger.info("buffer end");
            String requestText = result.toString("UTF-8");

            try 
			{
               // This first parse only logs a malformed body. The parse below then throws for the
               // same input and leaves handle, so no JSON reply is written.
               BeforeSignDTO dto = om.readValue(requestText, BeforeSignDTO.class);
               
			} 
			catch (Exception e) 
			{
               logger.error(e.getMessage());
            }
            
            BeforeSignDTO beforeSignDTO = om.readValue(requestText, BeforeSignDTO.class);
            logger.info("beforeSignDTO: " + beforeSignDTO);
            
            // SignType, DataDir and PolicyFile are always overwritten with local values, whatever
            // the page sent for them.
            beforeSignDTO.SignType = 3;
            beforeSignDTO.DataDir = getDataDir();
            beforeSignDTO.PolicyFile = getPolicyFile();
            
            Signer signer = new Signer(beforeSignDTO);
            // Polls once a second with no time limit, so the request stays open until Signer sets
            // IsCompleted. An interrupt is only logged and polling goes on.
            while(signer.IsCompleted == false)
            {
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    logger.info("SignDTOErr: " + ex);
                }
            }
            
            signer.checkDTO();
            logger.info("checkDTO");
            byte[] bJson = om.writeValueAsBytes(signer.bsDTO);
            String json = new String(bJson, "UTF-8"); 
            
            Headers responseHeader = exchange.getResponseHeaders();
            // The header carries the configured origin rather than echoing the request's Origin.
            responseHeader.add("Access-Control-Allow-Origin", getAllowedOrigin());
            
            
            // The length and the body both come from the same getBytes call, so the Content-Length
            // matches the bytes written even when the default charset is not UTF-8.
            int responseLength = json.getBytes().length;
            exchange.sendResponseHeaders(200, responseLength);
            
            OutputStream os = exchange.getResponseBody();
            os.write(json.getBytes());
            os.close();
        }
    }

    public static class SignKep implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {

            logger.info("SignKep");
            if (!checkOrigin(exchange)) {
                return;
            }

            ObjectMapper om = new ObjectMapper();

            InputStream in = exchange.getRequestBody(); //get the InputStream from the connection
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            logger.info("buffer start");
            int length;

            while ((length = in.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            logger.info("buffer end");
            
            String requestText = result.toString("UTF-8");

            // The request is read as BeforeSignKepDTO, and only the identity number and the
            // message are moved into a fresh BeforeSignDTO with SignType 2.
            BeforeSignKepDTO beforeSignKepDTO = om.readValue(requestText, BeforeSignKepDTO.class);
            logger.info("beforeSignKepDTO: " + beforeSignKepDTO);
            
            BeforeSignDTO beforeSignDTO = new BeforeSignDTO();
            beforeSignDTO.SignType = 2;
            beforeSignDTO.DataDir = getDataDir();
            beforeSignDTO.PolicyFile = getPolicyFile();
            beforeSignDTO.IdentityNumber = beforeSignKepDTO.IdentityNumber;
            
            // The plain message takes priority over the Base64 one. When both are null, KepMessage
            // keeps the value BeforeSignDTO's constructor gave it.
            if (beforeSignKepDTO.HidForKepMessage != null) {
                beforeSignDTO.KepMessage = beforeSignKepDTO.HidForKepMessage;
            }
            else if (beforeSignKepDTO.HidForKepMessageB64 != null) {
                beforeSignDTO.KepMessage = beforeSignKepDTO.HidForKepMessageB64;
            }
            
            Signer signer = new Signer(beforeSignDTO);
            while(signer.IsCompleted == false)
            {
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // An interrupt is logged through java.util.logging and the polling continues.
                    java.util.logging.Logger.getLogger(SolnoNix.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
            signer.checkDTO();
            logger.info("checkDTO");
            byte[] bJson = om.writeValueAsBytes(signer.bsDTO);
            String json = new String(bJson, "UTF-8"); 

            Headers responseHeader = exchange.getResponseHeaders();
            responseHeader.add("Access-Control-Allow-Origin", getAllowedOrigin());
            
            int responseLength = json.getBytes().length;
            exchange.sendResponseHeaders(200, responseLength);
            
            OutputStream os = exchange.getResponseBody();
            os.write(json.getBytes());
            os.close();
        }
    }

    public static class SignMuhur implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {

            logger.info("SignMuhur");
            if (!checkOrigin(exchange)) {
                return;
            }

            ObjectMapper om = new ObjectMapper();

            InputStream in = exchange.getRequestBody(); //get the InputStream from the connection
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            logger.info("buffer start");
            int length;

            while ((length = in.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            logger.info("buffer end");
            String requestText = result.toString("UTF-8");
            
            try 
                        {
               // As in SignEyp, a parse failure here is only logged, and the repeated parse below
               // is the one that throws.
               BeforeSignDTO dto = om.readValue(requestText, BeforeSignDTO.class);
            } 
                        catch (Exception e) 
            {
               logger.info("e: " + e.getMessage());
            }

            BeforeSignDTO beforeSignDTO = om.readValue(requestText, BeforeSignDTO.class);
            logger.info("beforeSignKepDTO: " + beforeSignDTO);
            logger.info("beforeSignKepDTOData: " + beforeSignDTO.Data);
            
            // Only the Data field of the request reaches MuhurSigner; the other DTO fields are
            // logged but not used.
            MuhurSigner muhurSigner = new MuhurSigner(beforeSignDTO.Data);
            // Same unbounded one-second polling as the other signing handlers, this time on
            // MuhurSigner's IsCompleted.
            while(muhurSigner.IsCompleted == false)
            {
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    java.util.logging.Logger.getLogger(SolnoNix.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
            muhurSigner.checkDTO();
            logger.info("checkDTO");
            byte[] bJson = om.writeValueAsBytes(muhurSigner.bsDTO);
            String json = new String(bJson, "UTF-8"); 

            Headers responseHeader = exchange.getResponseHeaders();
            responseHeader.add("Access-Control-Allow-Origin", getAllowedOrigin());
            
            int responseLength = json.getBytes().length;
            exchange.sendResponseHeaders(200, responseLength);
            
            OutputStream os = exchange.getResponseBody();
            os.write(json.getBytes());
            os.close();
        }
    }

    /**
     * Sunucudaki güncel versiyon bilgisini okur; okunamazsa 0 döner.
     */
    private static double checkServerVersion() {
        // Sends a GET to serverURL plus /ERMS/Record/SolnoNix/CheckVersion and parses the trimmed
        // body as a double. For example, a body of " 1.6\n" gives 1.6.
        double dVersion = 0;
        String url = getServerURL() + "/ERMS/Record/SolnoNix";
        String urlCheckVersion = url + "/CheckVersion"; 
        try {
            URL versionUrl = new URL(urlCheckVersion);

            HttpURLConnection httpURLConnection = (HttpURLConnection) versionUrl.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            // Redirects are not followed. A 3xx reply is read as the version text and normally
            // fails to parse, which leaves the result at 0.
            httpURLConnection.setInstanceFollowRedirects( false );
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("charset", "utf-8");
            httpURLConnection.setUseCaches( false );
            httpURLConnection.connect();

            // HttpURLConnection throws an IOException here for 4xx and 5xx statuses, which the
            // catch turns into a result of 0.
            InputStream inputStream = httpURLConnection.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            httpURLConnection.disconnect();
            httpURLConnection.getResponseCode();

            byte[] responseBytes = byteArrayOutputStream.toByteArray();
            if (responseBytes == null) {
                throw new Exception("response is null");
            }
            String responseText = new String(responseBytes, "UTF-8").trim();
            logger.info("Sunucudaki versiyon: " + responseText);

            // An empty body trims to "" and makes parseDouble throw, so an empty answer also
            // yields 0.
            dVersion= Double.parseDouble(responseText);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return dVersion;
    }
    /**
     * Same request pattern against /TimeForSigner, but the trimmed body is parsed as a long. The
     * method returns 0 for any network, status or parse failure, so callers cannot tell a failure
     * from a real value of 0.
     */
    public static long getTimeForSigner() {
        long time = 0;
        String url = getServerURL() + "/ERMS/Record/SolnoNix";
        String urlTimeForSigner = url + "/TimeForSigner"; 
        try {
            URL timeUrl = new URL(urlTimeForSigner);

            HttpURLConnection httpURLConnection = (HttpURLConnection) timeUrl.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setInstanceFollowRedirects( false );
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("charset", "utf-8");
            httpURLConnection.setUseCaches( false );
            httpURLConnection.connect();

            InputStream inputStream = httpURLConnection.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            httpURLConnection.disconnect();
            httpURLConnection.getResponseCode();

            byte[] responseBytes = byteArrayOutputStream.toByteArray();
            if (responseBytes == null) {
                throw new Exception("response is null");
            }
            String responseText = new String(responseBytes, "UTF-8").trim();
            logger.info("Sunucudaki saat: " + responseText);

            // A body such as "12.5" or one with inner spaces makes parseLong throw, which also
            // yields 0.
            time= Long.parseLong(responseText);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return time;
    }
    // zaman damgası
    public static class TimeStamp implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {

            logger.info("TimeStamp");
            if (!checkOrigin(exchange)) {
                return;
            }

            ObjectMapper om = new ObjectMapper();

            InputStream in = exchange.getRequestBody(); //get the InputStream from the connection
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            logger.info("buffer start");
            int length;

            while ((length = in.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            logger.info("buffer end");
            String requestText = result.toString("UTF-8");
            
           
            // Unlike SignEyp, there is no preliminary parse, so malformed JSON throws straight out
            // of handle.
            BeforeSignDTO beforeSignDTO = om.readValue(requestText, BeforeSignDTO.class);
            logger.info("beforeSignDTO: " + beforeSignDTO);

            beforeSignDTO.SignType = 3;
            beforeSignDTO.DataDir = getDataDir();
            beforeSignDTO.PolicyFile = getPolicyFile();

            String timeSignatureUser = Properties.getProperty("timeSignatureUser");
            String timeSignaturePass = Properties.getProperty("timeSignaturePass");
            String timeSignatureURL = Properties.getProperty("timeSignatureURL");
            // All three timestamp settings must be present and non-empty. Otherwise no record is
            // touched and the reply carries HasSign false with a fixed message, still under status
            // 200.
            if (timeSignatureUser != null && !timeSignatureUser.isEmpty() && timeSignaturePass != null && !timeSignaturePass.isEmpty() && timeSignatureURL != null && !timeSignatureURL.isEmpty()) {
                // Each record is upgraded independently. A failure on one sets the shared error
                // fields but does not stop the loop, so later records are still processed and the
                // last failure's message is the one returned.
                for (int i = 0; i < beforeSignDTO.RecordObjects.length; i++) {
                    try {
                        // Before Sign Data Test Yeri
                        Path trialFilePath = Paths.get(DataDir + "Deneme_ES.p7s");
                        // Each record's incoming signature overwrites the same test file, so only
                        // the last record's input remains in DataDir.
                        Files.write(trialFilePath, beforeSignDTO.RecordObjects[i].Data);
                        BaseSignedData sd = new BaseSignedData(beforeSignDTO.RecordObjects[i].Data);
                        HashMap<String, Object> params = new HashMap<>();

                        // Integer.parseInt requires timeSignatureUser to be numeric. A
                        // NumberFormatException is not among the caught types, so it leaves
                        // handle, as does an IOException from Files.write.
                        TSSettings tsSettings = new TSSettings(timeSignatureURL, Integer.parseInt(timeSignatureUser), timeSignaturePass, DigestAlg.SHA256);
                        params.put(EParameters.P_TSS_INFO, tsSettings);

                        // The policy file is read again for every record.
                        ValidationPolicy policy = PolicyReader.readValidationPolicy(beforeSignDTO.PolicyFile);
                        params.put(EParameters.P_CERT_VALIDATION_POLICY, policy);

                        // Only the first signer in the structure is upgraded, to ES-XLong, using
                        // the timestamp settings and the validation policy.
                        sd.getSignerList().get(0).convert(ESignatureType.TYPE_ESXLong, params);

                        byte[] signedDocument = sd.getEncoded();
                        // The upgraded encoding goes into SignedData, and the original Data of the
                        // record is left as it was.
                        beforeSignDTO.RecordObjects[i].SignedData = signedDocument;

                        // test signed data
                        UUID guid = UUID.randomUUID();
                        // Every upgraded signature is saved under a fresh random name, so these
                        // copies build up in DataDir over time.
                        Path signedFilePath = Paths.get(DataDir + guid.toString() + "_ESXLong.p7s");

                        Files.write(signedFilePath, signedDocument);

                    } catch (CMSSignatureException | ESYAException ex) {
                        beforeSignDTO.HasSign = false;
                        beforeSignDTO.Message = ex.getMessage();
                        beforeSignDTO.ErrorMessage = ex.getMessage();
                    }

                }
            } else {
                beforeSignDTO.HasSign = false;
                beforeSignDTO.Message = "Zaman Damgasi Bilgileri Eksik!";
                beforeSignDTO.ErrorMessage = "Zaman Damgasi Bilgileri Eksik!";
            }

            byte[] bJson = om.writeValueAsBytes(beforeSignDTO);
            String json = new String(bJson, "UTF-8");

            Headers responseHeader = exchange.getResponseHeaders();
            responseHeader.add("Access-Control-Allow-Origin", getAllowedOrigin());

            int responseLength = json.getBytes().length;
            exchange.sendResponseHeaders(200, responseLength);

            OutputStream os = exchange.getResponseBody();
            os.write(json.getBytes());
            os.close();
        }
    }
    /**
     * Works like TimeStamp but on the single signature in the top-level Data field, converting it
     * to the ESA form instead of looping over records.
     */
    public static class KepTimeStamp implements HttpHandler {

        @Override
        public void handle(HttpExchange exchange) throws IOException {

            logger.info("KepTimeStamp");
            if (!checkOrigin(exchange)) {
                return;
            }

            ObjectMapper om = new ObjectMapper();

            InputStream in = exchange.getRequestBody(); //get the InputStream from the connection
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            logger.info("buffer start");
            int length;

            while ((length = in.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            logger.info("buffer end");
            String requestText = result.toString("UTF-8");

            BeforeSignDTO beforeSignDTO = om.readValue(requestText, BeforeSignDTO.class);
            logger.info("beforeSignDTO: " + beforeSignDTO);

            beforeSignDTO.SignType = 3;
            beforeSignDTO.DataDir = getDataDir();
            beforeSignDTO.PolicyFile = getPolicyFile();

            String timeSignatureUser = Properties.getProperty("timeSignatureUser");
            String timeSignaturePass = Properties.getProperty("timeSignaturePass");
            String timeSignatureURL = Properties.getProperty("timeSignatureURL");
            // The same three settings are required. When any is missing or empty, the DTO is
            // returned with HasSign false and a fixed message.
            if (timeSignatureUser != null && !timeSignatureUser.isEmpty() && timeSignaturePass != null && !timeSignaturePass.isEmpty() && timeSignatureURL != null && !timeSignatureURL.isEmpty()) {
                try {
                    // The Data field must hold an encoded CMS signature. A parse error inside the
                    // caught exception types is reported back in the DTO rather than thrown.
                    BaseSignedData sd = new BaseSignedData(beforeSignDTO.Data);
                    HashMap<String, Object> params = new HashMap<>();

                    TSSettings tsSettings = new TSSettings(timeSignatureURL, Integer.parseInt(timeSignatureUser), timeSignaturePass, DigestAlg.SHA256);
                    params.put(EParameters.P_TSS_INFO, tsSettings);

                    ValidationPolicy policy = PolicyReader.readValidationPolicy(beforeSignDTO.PolicyFile);
                    params.put(EParameters.P_CERT_VALIDATION_POLICY, policy);

                    // Only the first signer is converted. Any other signers are encoded unchanged.
                    sd.getSignerList().get(0).convert(ESignatureType.TYPE_ESA, params);

                    byte[] signedDocument = sd.getEncoded();
                    beforeSignDTO.SignedData = signedDocument;

                    // test signedDocument
                    UUID guid = UUID.randomUUID();
                    // The result is saved under a random file name in DataDir, so each request
                    // adds one file there.
                    Path signedFilePath = Paths.get(DataDir + guid.toString() + "_ESXLong.p7s");

                    Files.write(signedFilePath, signedDocument);

                } catch (CMSSignatureException | ESYAException ex) {
                    beforeSignDTO.HasSign = false;
                    beforeSignDTO.Message = ex.getMessage();
                    beforeSignDTO.ErrorMessage = ex.getMessage();
                }

            } else {
                beforeSignDTO.HasSign = false;
                beforeSignDTO.Message = "Zaman Damgası Bilgileri Eksik!";
                beforeSignDTO.ErrorMessage = "Zaman Damgası Bilgileri Eksik!";
            }

            byte[] bJson = om.writeValueAsBytes(beforeSignDTO);
            String json = new String(bJson, "UTF-8");

            Headers responseHeader = exchange.getResponseHeaders();
            responseHeader.add("Access-Control-Allow-Origin", getAllowedOrigin());

            int responseLength = json.getBytes().length;
            exchange.sendResponseHeaders(200, responseLength);

            OutputStream os = exchange.getResponseBody();
            os.write(json.getBytes());
            os.close();
        }
    }
   
    // </editor-fold>
    
    private static final int BUFFER_SIZE = 4096;
    
}
