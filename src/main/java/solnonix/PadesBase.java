/*
 * Extends SolnoNix with a static test folder and test file read through instance getters;
 * createContext has an empty body.
 */
package solnonix;

import java.io.File;

public class PadesBase extends SolnoNix {
	private static String testDataFolder;
	private static File testFile;

    protected static void createContext() {
    }

    protected String getTestDataFolder() {
		return testDataFolder;
	}

    protected File getTestFile() {
		return testFile;
	}

}
