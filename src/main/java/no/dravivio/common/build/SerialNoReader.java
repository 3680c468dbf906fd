package no.dravivio.common.build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Returns the serial no. of the installation.
 *
 */
public class SerialNoReader {

    /**
     * Reads the serial number from the file "config/serialno" located in ../res/
     * @return the serial number
     */
    public static String readSerialNo() {
        return readSerialNo("../res/");
    }

    /**
     * Reads the serial number from the file "config/serialno" in a given directory.
     * @param dir
     * Directory.
     * @return
     * The serial number, or "Unlicenced" if it could not be read.
     */
    public static String readSerialNo(String dir) {
        // dir must end with a separator. For example, "../res/" gives "../res/config/serialno".
        String filename = dir + "config/serialno";
        String serialNo = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(filename));
            // Only the first line is used. An empty file gives null, not "Unlicenced".
            serialNo = reader.readLine();
            reader.close();

        } catch (FileNotFoundException e) {
            // Only a missing file or a read error gives "Unlicenced".
            serialNo = "Unlicenced";
        } catch (IOException e) {
            try {
                if (reader != null) {
                    reader.close();
                }

            } catch (IOException ioe) {
            }
            serialNo = "Unlicenced";
        }

        return serialNo;
    }

}
