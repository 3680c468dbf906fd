package no.dravivio.common.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import no.dravivio.common.Globals;
import no.dravivio.common.Logger;

/**
 * Each preferences node lives in its own properties file in dataDir and is read once when the node
 * is created. A node at "/app/window" is stored as "app.window.prefs.properties".
 */
public class UserPreferences extends AbstractPreferences {

	private static Logger log = Logger.getLogger();
	
    private static String fileExtension = ".prefs.properties";
	
	private Properties props = new Properties();
	/** Keys removed in memory since the node was last written */
	private Set<Object> removedKeys = new HashSet<Object>();
	private final File applicationDir;

	protected UserPreferences(AbstractPreferences parent, String name, File dataDir) {
		super(parent, name);
        applicationDir = dataDir;
		load(props);
	}

	private Properties load(Properties props) {
		File file = getFile(false);
		if(file != null && file.exists()) {
			FileInputStream inStream = null;
			try {
				inStream = new FileInputStream(file);
				props.load(inStream);
			} catch (IOException ioe) {
				// A failed read is only logged; the node is still created.
				log.warn("Failed loading properties from " + file.getPath(), ioe);
			} finally {
				try {
					if(inStream != null) {
						inStream.close();
					}
				} catch(IOException ioe2) {}
			}
		}
		return props;
	}

	/**
	 * Returns null when the directory is missing and createDir is false or mkdir fails. mkdir
	 * creates only the last directory level.
	 */
	private File getFile(boolean createDir) {
		String filename = absolutePath();
		if(filename.startsWith("/")) {
			filename = filename.substring(1);
		}
		filename = filename.replace('/', '.');
		filename += fileExtension;
		File result = null;
		boolean appDirExists = applicationDir.exists();
		if(!appDirExists && createDir) {
			appDirExists = applicationDir.mkdir();
		}
		if(appDirExists) {
			result = new File(applicationDir, filename);
		}
		return result;
	}

	@Override
	protected AbstractPreferences childSpi(String name) {
		return new UserPreferences(this, name, applicationDir);
	}

	@Override
	protected String[] childrenNamesSpi() throws BackingStoreException {
		File homeDir = Globals.getHomeDir();
		// Children of "/app" are stored as "app.<child>.prefs.properties", those of the root as "<child>.prefs.properties".
		String prefix = name().length() == 0 ? "" : absolutePath().substring(1).replace('/', '.') + ".";
		String[] childrenFilenames = homeDir.list(new ChildNameFilter(prefix));
		for(int i=0;i<childrenFilenames.length;i++) {
			// keep the child's own name: truncate prefix and file extension
			childrenFilenames[i] = childrenFilenames[i].substring(prefix.length(),childrenFilenames[i].length() - fileExtension.length());
		}
		return childrenFilenames;
	}

	@Override
	protected void flushSpi() throws BackingStoreException {
		// A removed node writes nothing, so its removal persists.
		if(isRemoved()) {
			return;
		}
		File file = getFile(true);
		if(file == null) {
			throw new BackingStoreException("Cannot create " + applicationDir);
		}
		FileOutputStream outStream = null;
		try {
			// Rewrites the whole file from the in-memory properties.
			outStream = new FileOutputStream(file);
			String comment = "Written " + new Date();
			props.store(outStream, comment);
			removedKeys.clear();
		} catch(IOException ioe) {
			throw new BackingStoreException(ioe);
		} finally {
			try {
				if(outStream != null) {
					outStream.close();
				}
			} catch(IOException ioe2) {}
		}
	}

	@Override
	protected String getSpi(String key) {
		return props.getProperty(key);
	}

	@Override
	protected String[] keysSpi() throws BackingStoreException {
		Set<Object> keySet = props.keySet();
		// Keys can be copied into a String array because putSpi stores only strings.
		String[] keys = keySet.toArray(new String[keySet.size()]);
		return keys;
	}

	@Override
	protected void putSpi(String key, String value) {
		props.setProperty(key, value);
		removedKeys.remove(key);
	}

	@Override
	protected void removeNodeSpi() throws BackingStoreException {
		props.clear();
		File file = getFile(false);
		if(file != null) {
			file.delete();
		}
	}

	@Override
	protected void removeSpi(String key) {
		props.remove(key);
		removedKeys.add(key);
	}

	@Override
	protected void syncSpi() throws BackingStoreException {
		// The stored values are reloaded, less the keys removed in memory, and the in-memory ones
		// override them, so keys present only on disk are kept. The merged set is then written, for
		// this node only: the children are synced after it.
		Properties storedProps = load(new Properties());
		storedProps.keySet().removeAll(removedKeys);
		storedProps.putAll(props);
		props = storedProps;
		flushSpi();
	}

	private final static class ChildNameFilter implements FilenameFilter {
		private final String prefix;

		private ChildNameFilter(String prefix) {
			this.prefix = prefix;
		}
		/**
		 * Accepts only direct children: the part between prefix and extension must be non-empty and contain no '.'.
		 */
		public boolean accept(File dir, String name) {
			boolean accepted = name.startsWith(prefix) && name.endsWith(fileExtension) &&
				name.length() > prefix.length() + fileExtension.length() &&
				name.substring(prefix.length(), name.length() - fileExtension.length()).indexOf('.') == -1;
			return accepted;
		}
	}
}
