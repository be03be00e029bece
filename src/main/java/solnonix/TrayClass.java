/*
 * Puts a system tray icon with a four-item popup menu in place and runs the actions behind those
 * items. show builds the icon and menu and attaches the listeners. The update item calls
 * updateSolnoNix, which compares a version fetched over HTTP with SolnoNix.Version. When the
 * server is newer, it downloads the jar into SolnoNix.BaseDir through getFileFromUrl and
 * writeStream and rewrites the properties file. The exit item deletes the files directly in
 * SolnoNix.DataDir before ending the process; all state is static, so constructing TrayClass just
 * calls show.
 */
package solnonix;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayClass {

    private static Logger logger = LoggerFactory.getLogger(SolnoNix.class);

    /**
     * Assigned anew by each show call, so calling show twice creates and adds a second icon.
     */
    static TrayIcon trayIcon;

    public TrayClass() {
        show();
    }

    public static void show() {

        // Without tray support the whole JVM exits with status 0 here, before any icon is built.
        if (!SystemTray.isSupported()) {
            System.exit(0);
        }
        Image img = new ImageIcon(SolnoNix.class.getResource("/solnonix/images/uniLogo16.png")).getImage();
        trayIcon = new TrayIcon(img);
        trayIcon.setToolTip("Örnek Kurum E-İmza Uygulaması v" + SolnoNix.Version);

        SystemTray tray = SystemTray.getSystemTray();

        PopupMenu menu = new PopupMenu();

        MenuItem about = new MenuItem("Hakkında");
        MenuItem clear = new MenuItem("Konsolu Temizle");
        MenuItem update = new MenuItem("Güncelle");
        MenuItem exit = new MenuItem("Çıkış");

        //Add components to popup menu
        menu.add(about);
        // Items appear as about, update, clear, separator, exit, which differs from the order they
        // are created.
        menu.add(update);
        menu.add(clear);
        menu.addSeparator();
        menu.add(exit);

        about.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                JOptionPane.showMessageDialog(null,
                        "Örnek Kurum \nE-İmza Uygulaması v"+SolnoNix.Version+ " \nÜBYS Yazılım Ekibi");
            }
        });
        
                      
        update.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                updateSolnoNix();

            }                   
        });
                
        clear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    // Runs cls through cmd with inherited IO so it clears the console this JVM
                    // writes to; waitFor blocks the listener until cls ends, and where cmd is
                    // absent the IOException is logged.
                    Process p = new ProcessBuilder("cmd", "/c", "cls").inheritIO().start();
                    p.waitFor(); // waits for process to terminate
                } catch (IOException | InterruptedException ex) {
                    java.util.logging.Logger.getLogger(TrayClass.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });         

        exit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                logger.info("Exit clicked!");
                clean();

                System.exit(0);
            }

            // Deletes only the direct entries of DataDir and ignores the results, so the folder
            // itself and any non-empty subdirectory remain.
            private void clean() {
                
                File folder = new File(SolnoNix.DataDir);
                if (folder.exists() && folder.isDirectory()) {
                    File[] files = folder.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        f.delete();
                    }
                    
                }
                
            }
        });

        trayIcon.setPopupMenu(menu);

        try {
            // A failure to add the icon is ignored, leaving the process running with no tray menu.
            tray.add(trayIcon);
        } catch (Exception e) {
        }
    }

    /**
     * Loads an image from a file path rather than from the classpath, unlike the icon built in
     * show.
     */
    protected static Image createIcon(String path, String desc) {
        return (new ImageIcon(path, desc)).getImage();
    }

    /**
     * Versions compare as doubles, so "1.10" counts as 1.1 and is older than "1.9". A non-numeric
     * current version throws before the try block and escapes this method.
     */
    private static void updateSolnoNix() {
        String validVersion=SolnoNix.Version;
        // Both the version check and the jar download hang off this base, e.g. updateURL +
        // /ERMS/Record/SolnoNix/CheckVersion.
        String url = SolnoNix.Properties.getProperty("updateURL", "https://updates.signer-host.example") + "/ERMS/Record/SolnoNix";
        String urlCheckVersion = url + "/CheckVersion";
        boolean updated = false;
        double validVersionNumber = Double.parseDouble(validVersion);
        try {

            //Create connection
            URL versionUrl = new URL(urlCheckVersion);
            HttpURLConnection connection = (HttpURLConnection) versionUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);
            connection.connect();

            InputStream is = connection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteChunk = new byte[2048]; // Or whatever size you want to read in at a time.
            int n = 0;
            // Collects the whole body, which is expected to hold only the version number.
            while ((n = is.read(byteChunk)) > 0) {
                baos.write(byteChunk, 0, n);
            }
            connection.disconnect();
            connection.getResponseCode();

            byte[] response = baos.toByteArray();

            if (response == null) {
                throw new Exception("response is null");
            }

            // Surrounding whitespace is trimmed before parsing, so a body of "2.1\n" parses as
            // 2.1.
            String serverVersion = new String(response, "UTF-8").trim();
            System.out.println("Sunucudaki sürüm: " + serverVersion);
            double serverVersionNumber = Double.parseDouble(serverVersion);
            // Equal versions take the else branch and report that the app is already up to date.
            if (serverVersionNumber > validVersionNumber) {
                updated = true;

                // The jar is fetched before the Version property changes, so a failed download
                // leaves the stored version untouched and ends in the catch dialog.
                getFileFromUrl(url +"/SolnoNix.jar", SolnoNix.BaseDir + "SolnoNix.jar");
                SolnoNix.Properties.setProperty("Version", serverVersion);

                // The properties file is rewritten entirely from the in-memory Properties under
                // the "host settings" comment, dropping any comments it held before.
                File propertiesFile = new File(SolnoNix.BaseDir + "Signer.properties");
                FileWriter fileWriter = new FileWriter(propertiesFile);
                SolnoNix.Properties.store(fileWriter, "host settings");
                fileWriter.close();
            } else {
                JOptionPane.showMessageDialog(null, "Uygulama Zaten Güncel!", "Örnek Kurum E-İmza Uygulaması", JOptionPane.INFORMATION_MESSAGE);
            }

            if (updated) {
                JOptionPane.showMessageDialog(null, "Güncelleme başarılı bir şekilde tamamlanmıştır. \nLütfen e-imza uygulamasını kapatıp yeniden açınız!", "Örnek Kurum E-İmza Uygulaması", JOptionPane.INFORMATION_MESSAGE);

            }

        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Güncelleme sırasında hata alındı. " + e.getMessage(), "Örnek Kurum E-İmza Uygulaması", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Streams the URL body straight into filePath, overwriting it; errors are logged and rethrown,
     * so updateSolnoNix shows its error dialog.
     */
    public static void getFileFromUrl(String fileUrl, String filePath) throws IOException {

        URL url;
        try {
            url = new URL(fileUrl);

            try (InputStream input = url.openStream(); OutputStream output = new FileOutputStream(filePath)) {
                writeStream(input, output);
            }

        } catch (MalformedURLException ex) {
            java.util.logging.Logger.getLogger(TrayClass.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(TrayClass.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }
    
    /**
     * Copies 1024 bytes at a time until read returns -1, then closes output but not input, which
     * stays with the caller.
     */
    public static void writeStream(InputStream input, OutputStream output) throws IOException {

        try {
            byte[] buffer = new byte[1024]; // Adjust if you want
            int bytesRead = 1;
            do {
                bytesRead = input.read(buffer);

                if (bytesRead < 0) {
                    break;
                }

                output.write(buffer, 0, bytesRead);
            } while (true);
            output.close();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(TrayClass.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }


}
