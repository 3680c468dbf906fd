package no.dravivio.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens the installation's resource files, kept in the folder <code>../res/</code>.
 */
public class ResourceRepository {

    private static final String RESOURCE_DIR = "../res/";

    private static final ResourceRepository instance = new ResourceRepository();

    public static ResourceRepository getInstance() {
        return instance;
    }

    /**
     * @return a stream on the file, null when it does not exist
     */
    public InputStream getResourceInputStream(File file) throws FileNotFoundException {
        return file.isFile() ? new FileInputStream(file) : null;
    }

    /**
     * @return a stream on the named resource of the resource folder, null when it is absent
     */
    public InputStream getResourceInputStream(String name) {
        try {
            return getResourceInputStream(new File(RESOURCE_DIR, name));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
