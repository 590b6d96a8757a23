/*
 * A scheduled job that computes the JVM heap usage percentage, logs the sizes of the filesystem
 * root at intervals, and appends a timestamped line to logs/memOut.txt under product.home when
 * usage exceeds 80%. The static lastRunTime is shared by all instances and decides when disk sizes
 * are logged.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MemoryMgmtTask implements Task {

  private static Logger logger = Logger.getLogger("O365Logger");

  /**
   * Epoch millis of the previous executeTask run; it stays -1 until the first run finishes, which
   * forces disk logging on that first run.
   */
  private static long lastRunTime = -1;

  /**
   * Logs the JVM heap usage and records it to a file when it exceeds 80%.
   */

  public void executeTask(TaskContext taskContext) throws TaskExecutionException {

    Runtime runtime = Runtime.getRuntime();
    long maxMemory = runtime.maxMemory();
    long allocatedMemory = runtime.totalMemory();
    long freeMemory = runtime.freeMemory();

    // presumably the total value of free memory, is
    // (unallocated memory) + (allocated, but free memory)
    long totalfreeMemory = freeMemory + (maxMemory - allocatedMemory);

    // presumably, total used memory is total memory available to JVM, minus
    // free memory available to JVM
    long totalusedMemory = maxMemory - totalfreeMemory;

    float used = new Long(totalusedMemory).floatValue();

    float aval = new Long(maxMemory).floatValue();

    // Example: max 1000 MB, allocated 600 MB and free 200 MB give total free 200 + 400 = 600 MB,
    // used 400 MB and 40%. The float conversion keeps the ratio from truncating to 0.
    float usedPer = (used / aval) * 100;
    logger.fine("Percentage of memory in use:" + usedPer + "%");

    // Write disk usage into log file for every six hours.
    if (lastRunTime == -1 || (System.currentTimeMillis() - lastRunTime) >= (6 * 60 * 60 * 1000)) {
      File f = new File("/"); // filesystem root
      logger.info("TotalSpace:" + f.getTotalSpace());
      logger.info("FreeSpace:" + f.getFreeSpace());
      logger.info("UsableSpace:" + f.getUsableSpace());
    }

    if (usedPer > 80) {
      logger.log(Level.INFO, "Range Exceed % of Total Memory used: " + usedPer);
      MemoryMgmtTask.writeToFile(new Float(usedPer).toString());
    }
    lastRunTime = System.currentTimeMillis();
  }

  public static void writeToFile(String val) {

    logger.log(Level.INFO, "writeToFile starts");
    String content = new Date(System.currentTimeMillis()).toString() + ":Application uses " + val + "% of java heap space.";

    // If product.home is unset, string concatenation makes the path begin with null.
    String productHome = System.getProperty("product.home");
    String memOutDirStr = productHome + File.separator + "logs";
    File memOutDir = new File(memOutDirStr);
    if (!memOutDir.exists()) {
      // mkdir creates only the last directory; if the parent is missing, exists stays false and
      // nothing is written.
      memOutDir.mkdir();
    }
    if (memOutDir.exists()) {
      String processFileStr = productHome + File.separator + "logs" + File.separator + "memOut.txt";
      File processFile = new File(processFileStr);
      FileReader inputFileReader = null;
      FileWriter outFileWriter = null;
      String Inline = null;
      String wholefile = null;
      wholefile = "";
      try {
        // The existing file is read in full and rewritten with the new line appended, with lines
        // joined by CRLF, so each call adds one line.
        if (processFile.exists()) {
          inputFileReader = new FileReader(processFile);
          BufferedReader bfre = new BufferedReader(inputFileReader);
          while ((Inline = bfre.readLine()) != null) {
            wholefile = wholefile + Inline + "\r\n";
          }
        }
        wholefile = wholefile + content + "\r\n";
        outFileWriter = new FileWriter(processFile);
        outFileWriter.write(wholefile);
      } catch (Exception ex) {
        logger.log(Level.INFO, ex.getMessage(), ex);
      } finally {
        try {
          if (inputFileReader != null) {
            inputFileReader.close();
          }
          if (outFileWriter != null) {
            outFileWriter.close();
          }
        } catch (Exception ex) {
          logger.log(Level.INFO, ex.getMessage(), ex);
        }

      }

    }
  }

  /**
   * Implements {@link Task#stopTask()}
   */
  public void stopTask() throws TaskExecutionException {

  }
}
