/*
 * Reads the operating system's hosts file and, on Windows, appends a loopback mapping for
 * local.signer-host.example when no parsed entry names that host. addHostFile picks the path from
 * os.name, calls parse to rebuild entries from the file, then checks the map and starts a shell
 * append. parse must run before the lookup, because entries is null until then. On Mac the file is
 * parsed but nothing is appended; other systems only log "Host Path Bulunamadi!".
 */
package solnonix;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostProcess   {
    public static Logger logger = LoggerFactory.getLogger(SolnoNix.class);
	private File hostFile;
	/**
	 * Maps host name to address in file order; a later line for the same name replaces the earlier
	 * address.
	 */
	private Map<String, String> entries = null;
	/**
	 * Collects lines whose first token contains "::" as address-tab-name pairs, kept apart from
	 * entries.
	 */
	private List<String> hostOtherEntries = new ArrayList<String>();

	public void addHostFile() {
            try {
		String osName = System.getProperty("os.name");
		String hostPath = "";
		// The Windows path is built from the windir environment variable, e.g.
		// C:\Windows\system32\drivers\etc\hosts.
		if (osName.startsWith("Windows")) {
			hostPath = System.getenv("windir") + "\\system32\\drivers\\etc\\hosts";
		} else if (osName.startsWith("Mac")) {
			hostPath = "/etc/hosts";
		}
		if (hostPath != "") {
                    hostFile = new File(hostPath);
                    // A missing file is only logged; parse then finds it unreadable and leaves
                    // entries empty, so on Windows the append still runs.
                    if(!hostFile.exists()) {
                        logger.error("Host File Bulunamadi!");
                    }
                    parse();
                    if (!entries.containsKey("local.signer-host.example") && osName.startsWith("Windows")) {

                        try {
                            String command = "cmd.exe /c echo \n" + "127.0.0.1       local.signer-host.example" + ">> " + hostPath;
                            // run the command
                            logger.info("command: " + command);
                            Runtime runtime = Runtime.getRuntime();
                            // The process is started but not awaited, so the success log line
                            // follows its launch rather than its completion.
                            runtime.exec(command);
                            logger.info("Host domain ekleme basarili!");
                        } catch (Exception e) {
                            logger.error(e.getMessage());
                        }

                    }
                } else {
                    logger.error("Host Path Bulunamadi!");
                }
            } catch(Exception ex) {
                logger.error("Host Hata Olustu!" + ex.getMessage());
            }

	}
	private void parse(){
            // A fresh map is made on each call, so entries is non-null after parse even when the
            // file cannot be read.
            entries = new LinkedHashMap<String, String>();
            try{
                if(!this.hostFile.canRead() ) {
                    logger.error("Host File Bulunamadi!");
                    return;
                }
                Scanner in = new Scanner(this.hostFile );
                String crntLine = "";
                while(in.hasNextLine()){
                    crntLine = in.nextLine();
                    // Any line holding "#" is skipped whole, including an entry followed by a
                    // trailing comment.
                    if(crntLine.contains("#")){
                        continue;
                    }
                    String[] split;
                    if(crntLine.contains("\t")){
                        split = crntLine.trim().split("\\s+");
                        if(split[0].contains("::")){
                            hostOtherEntries.add(split[0]+"\t"+split[1]);
                            continue;
                        }else{
                            entries.put(split[1], split[0]);
                        }
                    }if(crntLine.contains(" ")){
                        split = crntLine.trim().split("\\s+");
                        if(split[0].contains("::")){
                            hostOtherEntries.add(split[0]+"\t"+split[1]);
                        }else{

                            entries.put(split[split.length-1], split[0]);
                        }
                    }
                }
                in.close();
            }catch(FileNotFoundException ex){
                logger.error("Host File Hatasi:"+ex.getMessage());
            }

	}
}
