/*
 * Runs a loop that writes a JVM health report through the platform MXBeans, covering threads,
 * deadlocks, the busiest and most blocked threads, memory, garbage collection, class loading, JIT
 * time and processors. startup() runs the loop on the calling thread and returns only after
 * shutdown() clears the running flag and wakes the wait. Each cycle calls generateReport(), which
 * builds the full text and a CSV line only while the logger is at debug level. Thread counts are
 * compared with the previous debug report, and thread CPU-time and contention monitoring are
 * switched on or off as the debug level comes and goes. init() replaces the default settings from
 * properties and must run before startup() to take effect.
 */
package no.dravivio.common.diag;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.util.Duration;

public class HealthInformationService implements BaseService {

  /**
   * Keys looked up by init(); a value is used only when it is a String that parses as a number.
   */
  private static final String PROP_POLL_INTERVAL = "PollInterval";
  private static final String PROP_STACK_SIZE = "StackSize";
  private static final String PROP_RETAIN_THREADS_COUNT = "ThreadListLength";
  private static final String PROP_NEWEST_LIVE_SIZE = "YoungestLiveThreadSize";
  private static Logger log = Logger.getLogger();

  /**
   * True once a debug-level report has finished, so monitoring is switched on only in the first
   * debug cycle and switched off only once after debug level is left.
   */
  private boolean wasEnabled = false;
  private boolean isRunning = true;
  private Object lock = new Object();
  private Properties properties;
  /**
   * Milliseconds, since it is passed to Object.wait: 900 * 1000 = 900000 ms, so a report every 15
   * minutes by default.
   */
  private long interval = 900 * 1000;
  /**
   * Stack frames printed per thread; passed as the maxDepth of getThreadInfo, so 0 prints no
   * frames.
   */
  private int stackSize = 3;
  /**
   * Number of threads listed in each of the four top lists.
   */
  private int threadListLength = 5;
  /**
   * How many of the highest thread IDs the "Youngest live threads" section lists.
   */
  private int newestLiveSize = 10;

  /**
   * Snapshot of one thread taken once per report, so all four rankings sort the same CPU, user and
   * blocked values.
   */
  private class ThreadUsageInfo {
    public long threadId;
    public ThreadInfo threadInfo;
    public long cpuTime;
    public long userTime;
  }

  public HealthInformationService() {
    // In log4j, turning additivity off keeps these report lines out of the appenders of parent
    // loggers.
    log.getLog4jLogger().setAdditivity(false);
    log.info("************************************");
    log.info("HealthInformationService initialized");
    log.info("************************************");
    // The column order here must match the order in which generateReport appends values to
    // csvLine.
    log.info("\nCSV format is: csv,timestamp,current thread count,peak thread count,daemon thread count,total threads started,\n"
        + "               heap init,heap used,heap max,heap committed,non-heap init,non-heap used,non-heap max,\n"
        + "               non-heap committed,classes loaded,total classes loaded,classes unloaded");
    // Monitoring is switched on here only if debug is already active when the service is built;
    // otherwise the first debug-level report switches it on.
    if (log.isDebugEnabled()) {
      ThreadMXBean tb = ManagementFactory.getThreadMXBean();
      if (tb.isThreadContentionMonitoringSupported()) {
        tb.setThreadContentionMonitoringEnabled(true);
      }
      if (tb.isThreadCpuTimeSupported()) {
        tb.setThreadCpuTimeEnabled(true);
      }
    }
  }

  /**
   * Repeats report and wait until isRunning is false, ending either through shutdown() or through
   * an interrupt during the wait.
   */
  private void service() {
    while (isRunning) {
      try {
        generateReport();
      }
      catch (Throwable t) {
        // Any failure in one report is logged and the loop carries on, so one bad cycle does not
        // stop later reports.
        log.error(t, t);
      }
      synchronized (lock) {
        try {
          // Sleeps for up to interval milliseconds, unless shutdown() came during the report.
          // shutdown() notifies the lock to end the wait early.
          if (isRunning) {
            // A wait of 0 waits until notified, so a PollInterval of 0 gives one report and then
            // sleeps until shutdown().
            lock.wait(interval);
          }
        }
        catch (InterruptedException e) {
          // An interrupt is taken as a request to stop, so the loop ends after this pass.
          isRunning = false;
        }
      }
    }
  }

  /**
   * Values from the previous debug report, used for the change column; they start at 0, so the
   * first report shows each count as an increase over zero.
   */
  private int threadCount = 0;
  private int peakThreadCount = 0;
  private int daemonThreadCount = 0;
  private long totalStartedThreadCount = 0;

  /**
   * Gives "-" for no change and a signed difference otherwise, for example (12, 10) gives "+2" and
   * (10, 12) gives "-2".
   */
  private String printChange(long current, long previous) {
    return (current - previous == 0 ? "-" : (current > previous ? "+" : "") + (current - previous));
  }

  /**
   * Builds the report only at debug level; at any other level it just switches monitoring off if
   * an earlier debug report had switched it on.
   */
  private void generateReport() {
    if (log.isDebugEnabled()) {
      StringBuffer csvLine = new StringBuffer();
      csvLine.append("csv,");
      // The first CSV column is the current time in milliseconds since the epoch.
      csvLine.append(new Date().getTime());

      StringBuffer out = new StringBuffer("System checkpoint report:");
      RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
      out.append("\nVM uptime is:.................." + Duration.asString(rb.getUptime()));

      ThreadMXBean tb = ManagementFactory.getThreadMXBean();
      int locTC = tb.getThreadCount();
      int locPTC = tb.getPeakThreadCount();
      int locDTC = tb.getDaemonThreadCount();
      long locTSTC = tb.getTotalStartedThreadCount();
      out.append("\nCurrent thread count:.........." + locTC + "\t(" + printChange(locTC, threadCount) + ")");
      out.append("\nPeak thread count:............." + locPTC + "\t(" + printChange(locPTC, peakThreadCount) + ")");
      out.append("\nDaemon thread count:..........." + locDTC + "\t(" + printChange(locDTC, daemonThreadCount) + ")");
      out.append("\nTotal threads started:........." + locTSTC + "\t(" + printChange(locTSTC, totalStartedThreadCount)
          + ")");
      // Stored only after the deltas above are printed, so the next report compares against this
      // one.
      threadCount = locTC;
      peakThreadCount = locPTC;
      daemonThreadCount = locDTC;
      totalStartedThreadCount = locTSTC;

      csvLine.append("," + locTC + "," + locPTC + "," + locDTC + "," + locTSTC);

      // Returns null when no monitor deadlock exists, which selects the "none detected" branch.
      long[] ids = tb.findMonitorDeadlockedThreads();
      if (ids != null) {
        out.append("\nMonitor-deadlocked threads:.." + ids.length);
        appendThreadInfo(ids, out, tb, stackSize);
      }
      else {
        out.append("\nMonitor-deadlocked threads:..none detected");
      }

      long[] ct = tb.getAllThreadIds();
      ArrayList<ThreadUsageInfo> currentThreads = new ArrayList<ThreadUsageInfo>();
      int i;
      for (i = 0; i < ct.length; i++) {
        ThreadUsageInfo tui = new ThreadUsageInfo();
        tui.threadId = ct[i];
        // Times are in nanoseconds and are -1 when CPU-time measurement is off or the thread is no
        // longer alive.
        tui.cpuTime = tb.getThreadCpuTime(ct[i]);
        tui.userTime = tb.getThreadUserTime(ct[i]);
        // The single-argument form returns no stack frames; appendThreadInfo fetches frames later
        // with stackSize.
        tui.threadInfo = tb.getThreadInfo(ct[i]);
        // Threads that have died meanwhile are skipped
        if (tui.threadInfo != null) {
          currentThreads.add(tui);
        }
      }

      // Orders by CPU time from highest to lowest, so entries whose time is -1 come last.
      Collections.sort(currentThreads, new Comparator<ThreadUsageInfo>() {
        @Override
        public int compare(ThreadUsageInfo o1, ThreadUsageInfo o2) {
          // Intentionally sorted opposite
          return (o2.cpuTime > o1.cpuTime ? 1 : (o2.cpuTime == o1.cpuTime ? 0 : -1));
        }
      });

      out.append("\n\nTop CPU intensive threads:.....");
      // Caps each top list at the number of threads actually found; a negative ThreadListLength
      // makes every list empty.
      int toRetain = Math.min(currentThreads.size(), threadListLength);
      for (i = 0; i < toRetain; i++) {
        ThreadUsageInfo tui = currentThreads.get(i);

        // Divides nanoseconds by 1000000 to give milliseconds, the same unit as the uptime and
        // collection times passed to Duration.asString.
        out.append("\n\tThread CPU time:..........." + Duration.asString(tui.cpuTime / 1000000));
        out.append("\n\tThread user time:.........." + Duration.asString(tui.userTime / 1000000));
        appendThreadInfo(new long[] { tui.threadId }, out, tb, stackSize);
      }

      Collections.sort(currentThreads, new Comparator<ThreadUsageInfo>() {
        @Override
        public int compare(ThreadUsageInfo o1, ThreadUsageInfo o2) {

          // Adds CPU and user time as BigInteger so the sum cannot overflow a long; comparing o2
          // against o1 sorts by the larger total first.
          BigInteger b1 = new BigInteger("" + o2.cpuTime);
          BigInteger b2 = new BigInteger("" + o2.userTime);
          BigInteger b = b1.add(b2);

          BigInteger c1 = new BigInteger("" + o1.cpuTime);
          BigInteger c2 = new BigInteger("" + o1.userTime);
          BigInteger c = c1.add(c2);

          return b.compareTo(c);
        }
      });

      out.append("\n\nTop time intensive threads:....");
      for (i = 0; i < toRetain; i++) {
        ThreadUsageInfo tui = currentThreads.get(i);

        out.append("\n\tThread CPU time:..........." + Duration.asString(tui.cpuTime / 1000000));
        out.append("\n\tThread user time:.........." + Duration.asString(tui.userTime / 1000000));
        appendThreadInfo(new long[] { tui.threadId }, out, tb, stackSize);
      }

      /* Contention */
      Collections.sort(currentThreads, new Comparator<ThreadUsageInfo>() {
        @Override
        public int compare(ThreadUsageInfo o1, ThreadUsageInfo o2) {
          // Intentionally sorted opposite
          return (o2.threadInfo.getBlockedCount() > o1.threadInfo.getBlockedCount() ? 1
              : (o2.threadInfo.getBlockedCount() == o1.threadInfo.getBlockedCount() ? 0 : -1));
        }
      });

      // The blocked-count list is printed only when contention monitoring is on. If monitoring is
      // supported but off before the first debug report, it is switched on here so the next report
      // can include these lists.
      if (tb.isThreadContentionMonitoringSupported() && tb.isThreadContentionMonitoringEnabled()) {
        out.append("\n\nTop contended threads by number of times blocked:..");
        for (i = 0; i < toRetain; i++) {
          ThreadUsageInfo tui = currentThreads.get(i);
          out.append("\n\tThread CPU time:..........." + Duration.asString(tui.cpuTime / 1000000));
          out.append("\n\tThread user time:.........." + Duration.asString(tui.userTime / 1000000));
          appendThreadInfo(new long[] { tui.threadId }, out, tb, stackSize);
        }
      }
      else if (tb.isThreadContentionMonitoringSupported() && !wasEnabled) {
        tb.setThreadContentionMonitoringEnabled(true);
      }

      // getBlockedTime is -1 while contention monitoring is off; the list below is printed only
      // when monitoring is on.
      Collections.sort(currentThreads, new Comparator<ThreadUsageInfo>() {
        @Override
        public int compare(ThreadUsageInfo o1, ThreadUsageInfo o2) {
          // Intentionally sorted opposite
          return (o2.threadInfo.getBlockedTime() > o1.threadInfo.getBlockedTime() ? 1
              : (o2.threadInfo.getBlockedTime() == o1.threadInfo.getBlockedTime() ? 0 : -1));
        }
      });

      if (tb.isThreadContentionMonitoringSupported() && tb.isThreadContentionMonitoringEnabled()) {
        out.append("\n\nTop contended threads by time spent being blocked:.");
        for (i = 0; i < toRetain; i++) {
          ThreadUsageInfo tui = currentThreads.get(i);
          out.append("\n\tThread CPU time:..........." + Duration.asString(tui.cpuTime / 1000000));
          out.append("\n\tThread user time:.........." + Duration.asString(tui.userTime / 1000000));
          appendThreadInfo(new long[] { tui.threadId }, out, tb, stackSize);
        }
      }
      /* End Contention */

      MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
      // MemoryUsage values are in bytes, and max is -1 when undefined; the text form is appended
      // as it is.
      MemoryUsage heap = memoryMXBean.getHeapMemoryUsage();
      MemoryUsage nonheap = memoryMXBean.getNonHeapMemoryUsage();

      out.append("\n\nHeap:.........................." + heap);
      out.append("\nNon-heap:......................" + nonheap);
      out.append("\nObjects pending finalization:.." + memoryMXBean.getObjectPendingFinalizationCount());
      out.append("\n");

      // Lists every memory pool with its own usage; only the heap and non-heap totals go into the
      // CSV.
      List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
      Iterator<MemoryPoolMXBean> iter = memoryPoolMXBeans.iterator();
      while (iter.hasNext()) {
        MemoryPoolMXBean element = iter.next();
        out.append("\nMemory pool " + element.getName());
        out.append("\n\tInit size:..................." + element.getUsage().getInit());
        out.append("\n\tUsed size:..................." + element.getUsage().getUsed());
        out.append("\n\tMax size:...................." + element.getUsage().getMax());
        out.append("\n\tCommitted size:.............." + element.getUsage().getCommitted());
        out.append("\n");
      }
      out.append("\n");

      // Heap and then non-heap init, used, max and committed, matching the header logged by the
      // constructor.
      csvLine.append("," + heap.getInit() + "," + heap.getUsed() + "," + heap.getMax() + "," + heap.getCommitted());
      csvLine.append("," + nonheap.getInit() + "," + nonheap.getUsed() + "," + nonheap.getMax() + ","
          + nonheap.getCommitted());

      // Collection time is in milliseconds and both figures count from VM start, so they only grow
      // between reports.
      List<GarbageCollectorMXBean> gcb = ManagementFactory.getGarbageCollectorMXBeans();
      Iterator<GarbageCollectorMXBean> it = gcb.iterator();
      while (it.hasNext()) {
        GarbageCollectorMXBean element = it.next();
        out.append("\nGarbage collector " + element.getName() + " for memory pools "
            + Arrays.toString(element.getMemoryPoolNames()));
        out.append("\n\tTimes run:..................." + element.getCollectionCount());
        out.append("\n\tTime spent:.................." + Duration.asString(element.getCollectionTime()));
      }

      ClassLoadingMXBean clb = ManagementFactory.getClassLoadingMXBean();
      out.append("\n\nClasses currently loaded..............." + clb.getLoadedClassCount());
      out.append("\nClasses loaded since vm start:........." + clb.getTotalLoadedClassCount());
      out.append("\nClasses unloaded:......................" + clb.getUnloadedClassCount());
      csvLine.append("," + clb.getLoadedClassCount() + "," + clb.getTotalLoadedClassCount() + ","
          + clb.getUnloadedClassCount());

      CompilationMXBean cb = ManagementFactory.getCompilationMXBean();
      // JIT time is added only when the VM supports measuring it.
      if (cb.isCompilationTimeMonitoringSupported()) {
        out.append("\nTime spent JIT compiling:.............." + Duration.asString(cb.getTotalCompilationTime()));
      }

      OperatingSystemMXBean osb = ManagementFactory.getOperatingSystemMXBean();
      out.append("\nProcessors currently available to vm:.." + osb.getAvailableProcessors());

      // Find the last live...
      Arrays.sort(ct);

      // Uses the IDs from ct sorted in ascending order and takes the highest IDs as the youngest
      // threads.
      out.append("\n\nYoungest live threads (ID and name):");
      // Walks down from the highest ID and stops after newestLiveSize entries. For example, 30 IDs
      // and a size of 10 visit indexes 29 down to 20; with fewer IDs the i >= 0 check ends the
      // loop first.
      for (i = ct.length - 1; i >= 0 && i > (ct.length - (newestLiveSize + 1)); i--) {
        ThreadInfo ti = tb.getThreadInfo(ct[i]);
        if (ti != null) {
          out.append("\n\t" + ct[i] + "\t" + ti.getThreadName());
        }
        else {
          out.append("\n\t" + ct[i] + "\t(Thread has died.)");
        }
      }

      // The CSV line goes last so it can be found by its "csv," prefix.
      out.append("\n\n" + csvLine);

      out.append("\n\n.");
      log.debug(out.toString());

      // CPU time is switched on after the first debug report, so later reports have real CPU
      // times.
      if (tb.isThreadCpuTimeSupported() && !wasEnabled) {
        tb.setThreadCpuTimeEnabled(true);
      }
      wasEnabled = true;

    }
    else {
      // Switches both monitors off once after leaving debug level; the wasEnabled reset keeps
      // later cycles from repeating this.
      if (wasEnabled) {
        log.info("Turning off thread contention monitoring and cpu time monitoring");
        ThreadMXBean tb = ManagementFactory.getThreadMXBean();
        if (tb.isThreadContentionMonitoringSupported()) {
          tb.setThreadContentionMonitoringEnabled(false);
        }
        if (tb.isThreadCpuTimeSupported()) {
          tb.setThreadCpuTimeEnabled(false);
        }
      }
      wasEnabled = false;
    }
  }

  /**
   * Appends name, state, lock, blocked and waited counts and up to stackTraceDepth frames for each
   * ID, or a "has died" line when the thread is gone.
   */
  private void appendThreadInfo(long[] ids, StringBuffer out, ThreadMXBean tb, int stackTraceDepth) {
    for (int i = 0; i < ids.length; i++) {
      // Returns null when the thread is no longer alive, for example after ending between listing
      // and this call.
      ThreadInfo ti = tb.getThreadInfo(ids[i], stackTraceDepth);
      if (ti != null) {
        out.append("\n\tThread name and ID:........" + ti.getThreadName() + " (" + ids[i] + ")");
        out.append("\n\tThread state:.............." + ti.getThreadState().toString());
        out.append("\n\tLock:......................Name=" + ti.getLockName());
        // The lock owner ID is -1 and the name is null when the thread is not blocked on a lock
        // that another thread owns.
        out.append(" OwnerID=" + ti.getLockOwnerId());
        out.append(" OwnerName=" + ti.getLockOwnerName());

        out.append("\n\tThread blocked:............" + ti.getBlockedCount() + " times / "
            + Duration.asString(ti.getBlockedTime()));
        out.append("\n\tThread waited:............." + ti.getWaitedCount() + " times / "
            + Duration.asString(ti.getWaitedTime()));
        StackTraceElement[] ste = ti.getStackTrace();
        if (ste.length > 0) {
          for (int j = 0; j < ste.length; j++) {
            out.append("\n\t\t" + ste[j]);
          }
        }
        out.append("\n\t- - - - - -");
      }
      else {
        out.append("\n\tThread name and ID:........(" + ids[i] + ") (Thread has died.)");
      }
    }
  }

  /**
   * Reads four optional numeric settings. A missing or non-String value keeps the default
   * silently, and a value that does not parse keeps the default and logs it.
   */
  @Override
  public void init(Properties properties) {
    this.properties = properties;

    Object pollInterval = properties.get(PROP_POLL_INTERVAL);
    if ((pollInterval != null) && (pollInterval instanceof String)) {
      try {
        // Sets the pause between reports in milliseconds, used as the Object.wait timeout in
        // service().
        interval = Long.parseLong((String) pollInterval);
      }
      catch (Exception e) {
        log.info("Config error, PollInterval property was not understood. Defaulting to " + interval);
      }
    }

    Object stackSize = properties.get(PROP_STACK_SIZE);
    if ((stackSize != null) && (stackSize instanceof String)) {
      try {
        // A negative depth makes getThreadInfo throw, and service() logs that as a failed report.
        this.stackSize = Integer.parseInt((String) stackSize);
      }
      catch (Exception e) {
        log.info("Config error, StackSize property was not understood. Defaulting to " + this.stackSize);
      }
    }

    Object toRetain = properties.get(PROP_RETAIN_THREADS_COUNT);

    if ((toRetain != null) && (toRetain instanceof String)) {
      try {
        threadListLength = Integer.parseInt((String) toRetain);
      }
      catch (Exception e) {
        log.info("Config error, ThreadListLength property was not understood. Defaulting to " + threadListLength);
      }
    }

    Object newestLiveSize = properties.get(PROP_NEWEST_LIVE_SIZE);

    if ((newestLiveSize != null) && (newestLiveSize instanceof String)) {
      try {
        this.newestLiveSize = Integer.parseInt((String) newestLiveSize);
      }
      catch (NumberFormatException n) {
        log.info("Config error, NewestLiveSize property was not understood. Defaulting to " + this.newestLiveSize);
      }
    }
  }

  /**
   * Always reports ready, because no setup has to finish before startup().
   */
  @Override
  public boolean isReady() {
    return true;
  }

  /**
   * Clearing the flag first means the loop either skips its wait or, if already waiting, is woken
   * by notify and ends after its check.
   */
  @Override
  public void shutdown() {
    isRunning = false;
    synchronized (lock) {
      lock.notify();
    }
  }

  /**
   * Blocks the caller for the service's whole life, since service() returns only after shutdown()
   * or an interrupt.
   */
  @Override
  public void startup() {
    service();
  }

}
