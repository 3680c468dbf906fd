package no.dravivio.common.msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import no.dravivio.common.Logger;
import no.dravivio.common.util.Duration;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Rolled backups beyond unpackedCount are zipped into one archive per day, named after the active
 * file plus the date, in the same directory. A daemon thread writes repeated messages held by
 * RepeatFilter and check-point messages. The appender is also its own shutdown hook.
 */
public class ZipRollingFileAppender extends RollingFileAppender  implements Runnable{

	int unpackedCount;
	private long archiveTimeStamp = 0;
	SimpleDateFormat simpleDateFormat;
	
	/**
	 * Milliseconds between archive passes; 21600000 is 6 hours.
	 */
	protected int archiveDuration = 21600000;
	
	public int getArchiveDuration() {
		return archiveDuration;
	}

	public void setArchiveDuration(int duration) {
		this.archiveDuration = duration;
	}
	
	/** Starts the flush thread and registers the shutdown hook. */
	public ZipRollingFileAppender() {
		init();
	}
	private long lastMessageTime = 0;
	private PauseFlush flush;
	private Thread flushThread;
	/** Writes a pending repeat line first, and records the time of each message from a logger. */
	@Override
	public void append(LoggingEvent event) {
		LoggingEvent repeated = RepeatFilter.getRepeatedMessage(this);
		if (null != repeated) {
			super.append(repeated);
		}
		super.append(event);
		lastMessageTime = System.currentTimeMillis();
		flush.silentCount = 1;
	}
	@Override
	protected void subAppend(LoggingEvent event) {
		synchronized(this) {
			super.subAppend(event);
			// Runs on the appending thread under the same lock, after super.subAppend may have
			// rolled the file.
			if (timeToArchive()) {
			checkArchival();
		}}
	}

	private boolean timeToArchive() {
		
		// archiveTimeStamp starts at 0, so the first append after startup always archives. The
		// stamp is reset before archiving, so a failed pass waits for the next window.
		long elapsedTime = System.currentTimeMillis() - archiveTimeStamp;
		if (elapsedTime > archiveDuration) {
			archiveTimeStamp = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	private void checkArchival() {
		
		File[] olderFiles = getOlderFiles();
		for (int i = 0; i < olderFiles.length; i++) {
			try {
				archiveFile(olderFiles[i]);
				// The backup is deleted only when archiveFile returns without an exception.
				olderFiles[i].delete();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	private void archiveFile(File file) throws IOException {
		
		File dir = file.getParentFile();
		// datebased	, name+date
		String day = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
		
		File actFile = new File(getFile());
		
		String zipName = dir.getAbsolutePath() + File.separatorChar + actFile.getName() + "_"
			 + day + ".zip";
		
		// First check if the file we want to zip already exist
		// if so, rename the file, and copy all files from the temp file to new zipfile
		File zf = new File(zipName);
		File tmp = null;
		String renamedFile = null;
		// A zip cannot be appended to, so today's existing archive is renamed to a temp file. Its
		// entries are copied into a fresh zip, and the new entry is added after them.
		if (zf.exists()) {
			tmp = new File(zf.getParentFile(), "TMN_tmp" + System.currentTimeMillis()
					 + ".logtemp");
			// If the rename fails, the temp file does not exist and nothing is copied. The backup
			// then goes under its own name into a new, timestamped zip.
			if (!zf.renameTo(tmp)) {
				zipName += "." + System.currentTimeMillis();
				System.out.println("Unable to create temp file - will archive to " + zipName);
			}
			
			tmp.deleteOnExit();
		} else {
			// do not copy the temp zips
			renamedFile = actFile.getName() + "_1";
		}
		FileOutputStream fos = new FileOutputStream(zipName, true);
		ZipOutputStream zos = new ZipOutputStream(fos);
		// Write the existing zips to the new zip file before write the target zip
		if (null != tmp && tmp.length() > 0) {
			try {
				copyTmpZip(tmp, zos);
			} catch (IOException ioe) {
				// The day's archive is put back as it was, and the backup stays for the next pass.
				zos.close();
				new File(zipName).delete();
				tmp.renameTo(new File(zipName));
				throw ioe;
			}
			String[] names = null;
			if (lastFileInZip == null) {
				// Just increase a new name, this is for safety
				names = new String[] { "", "9999" };
				System.out.println("Couldn't get file name from TMP file. Using random name");
			} else {
				names = lastFileInZip.split("_");
			}
			// The new entry takes the next counter after the last copied entry, so "app.log_3"
			// becomes "app.log_4". The counter is read after the last underscore.
			renamedFile = actFile.getName() + "_" + (new Integer(names[names.length - 1]).intValue() + 1);
		}
		// filename in zip is the same as the filename
		if (renamedFile == null) {
			renamedFile = file.getName();
		}
		ZipEntry entry = new ZipEntry(renamedFile);

		FileInputStream is = new FileInputStream(file);

		try {
			zos.putNextEntry(entry);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			is.close();
			zos.flush();
			zos.close();
			if (null != tmp)
			tmp.delete();
			fos.flush();
			fos.close();
			return;
		}

		final int LENGTH = 2048;
		byte[] data = new byte[LENGTH];
		int count;

		try {
			while ((count = is.read(data, 0, LENGTH)) != -1) {
				zos.write(data, 0, count);
			}
		} finally {
			is.close();
			zos.flush();
			zos.close();
		}
		if (null != tmp)
		tmp.delete();
		fos.flush();
		fos.close();

	}
	/**
	 * Copies every entry of the old archive and remembers the last entry name for the counter. An
	 * I/O error midway is logged and thrown on, so the caller does not add its entry.
	 */
	private void copyTmpZip(File tmp, ZipOutputStream zos) throws ZipException, IOException {

		ZipFile zf = new ZipFile(tmp);
		InputStream is = null;
		try {
			Enumeration<? extends ZipEntry> en = zf.entries();
			while (en.hasMoreElements()) {
				ZipEntry ze = en.nextElement();
				lastFileInZip = ze.getName();
				is = zf.getInputStream(ze);
				// The size after compressing it again is not known before it is written
				ze.setCompressedSize(-1);
				zos.putNextEntry(ze);
				final int LEN = 2048;
				byte[] data = new byte[LEN];
				int count;
				while ((count = is.read(data, 0, LEN)) != -1) {
					zos.write(data, 0, count);
				}
			}
		} catch (IOException ex) {
			Logger.getLogger(getClass()).error("Meet the I/O Exception when copy the temp zips");
			throw ex;
		} finally {
			if (is != null)is.close();
			if (zf != null)zf.close();
		}
	}
	
	private String lastFileInZip;
	private Thread shutdownHook;
	
	/**
	 * Picks the backups to archive: names in the log directory that contain the active file name,
	 * except .log and .zip files. Sorted by the number after "log.", highest first, all but the
	 * last unpackedCount are returned. With backups .1 to .5 and unpackedCount 2, files .5, .4 and
	 * .3 are archived. Returns an empty array if the directory cannot be listed or there are no
	 * more than unpackedCount matches.
	 */
	private File[] getOlderFiles() {

		File[] olderFiles = new File[0];
		
		File curr = new File(this.getFile()).getAbsoluteFile();
		File parent = curr.getParentFile();
		File[] matches = parent.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (-1 < name.indexOf(curr.getName()) &&
						!name.toLowerCase().endsWith(".log") &&
						!name.toLowerCase().endsWith(".zip"));
			}
		});
		
		// If there are more files than the count which represents unpacked files...
		if (matches != null && unpackedCount < matches.length) {
			
			// Sort by number extension, highest first
			Arrays.sort(matches, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					int rc = 0;
					if (o1 instanceof File &&
							o2 instanceof File) {
						try {
							File f1 = (File) o1;
							Integer firstFileIndex = new Integer(f1.getName().split("log.")[1]);
							File f2 = (File) o2;
							Integer secondFileIndex = new Integer(f2.getName().split("log.")[1]);
							if (firstFileIndex.intValue() < secondFileIndex.intValue()) {
								rc = 1;
							} else if (firstFileIndex.intValue() > secondFileIndex.intValue()) {
								rc = -1;
							}
							return rc;
						} catch (NumberFormatException e) {
							return -1;
						}
					}
					return rc;
				}
			});

			// remove all unpacked files from the back of the list
			olderFiles = new File[matches.length - unpackedCount];
			System.arraycopy(matches, 0, olderFiles, 0, olderFiles.length);
		}
		return olderFiles;
	}

	/**
	 * With the default 0, every matching backup is archived.
	 */
	public void setUnpackedCount(int count) {
		this.unpackedCount = count;
	}

	/**
	 * Sets the maximum backup index directly. To control how many files are
	 * left unpacked use {@link #setUnpackedCount(int)}
	 */
	public void setMaxBackupIndex(int backupIndex) {
		this.maxBackupIndex = backupIndex;
	}

	/**
	 * Wakes every second. Once a second has passed since lastMessageTime, it writes any repeated
	 * message from RepeatFilter. Otherwise a check-point follows each further minute of silence
	 * (60 s, 120 s, ...), tracked by silentCount.
	 */
	class PauseFlush implements Runnable {
		 
		public volatile boolean stop;
		private int silentCount = 1;

		public PauseFlush() {
			stop = false;
		}

		public void run() {
			boolean died = false;
			try {
				while (!stop) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Do nothing
					}
					boolean written = false;
					if (0 < lastMessageTime && System.currentTimeMillis() - 1000 >= lastMessageTime) {
						LoggingEvent ev = RepeatFilter.getRepeatedMessage(ZipRollingFileAppender.this);
						if (null != ev) {
							//Write log
							ZipRollingFileAppender.super.append(ev);
							lastMessageTime = 0;
							written = true;
							silentCount = 1;
						}
					}
					if (!written && 0 < lastMessageTime && System.currentTimeMillis() - lastMessageTime > silentCount * 60000) { 
						String msg = "Check point - log silent for " + Duration.asString(System.currentTimeMillis() - lastMessageTime);
						// write check point message
						LoggingEvent ev = new LoggingEvent(msg,Category.getInstance("sys"), System.currentTimeMillis(),  Priority.INFO, msg, null);
						ZipRollingFileAppender.super.append(ev);
						silentCount++;
					}				 
				}
			} catch (Throwable t) {
				died = true;
				String msg = "Log flush dies " + t;
				//Emergency output
                System.err.println(msg);
                t.printStackTrace(new PrintStream(System.err));
                LoggingEvent ev = new LoggingEvent(msg, Category.getInstance("sys"), System.currentTimeMillis(), Priority.ERROR, msg, t);
                ZipRollingFileAppender.super.append(ev);
			} finally {
				// clean up the shutdown hook (this only happens if there is a fatal error)
				if (died) {
					if (shutdownHook != null) {
						Runtime.getRuntime().removeShutdownHook(shutdownHook);
					}
					init(); // restart flush thread
				}
			}
		}
	}
	
	@Override
	public synchronized void close() { 
		// The flush thread exits on its next wake-up, within about a second. A pending repeated
		// message is written before the file closes.
		flush.stop = true;
		try {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (IllegalStateException e) {
			// The JVM is already shutting down
		}
		LoggingEvent ev = RepeatFilter.getRepeatedMessage(this);
		if (null != ev) {
			super.append(ev);
		}
		super.close();	
	}
	
	private int logFlushCount = 1;
	
	/**
	 * Called from the constructor and after a flush thread dies. The daemon thread does not keep
	 * the JVM alive, and the hook calls run(), which closes the appender at exit. Threads are
	 * numbered LogFlush-1, LogFlush-2, and so on.
	 */
	private void init() {
	
		flush = new PauseFlush();
		flushThread = new Thread(flush, "LogFlush-" + logFlushCount++); // for debugging
		flushThread.setDaemon(true);
		flushThread.start();
		
		shutdownHook = new Thread(this, "ZipRollingFileAppender-shutdown");
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	public void run() {
		close();
	}
}
