/*
 * Scheduled task that watches JVM heap use and, once it is above 80 percent, appends a timestamped
 * line to logs/memOut.txt under the product.home directory. Each run also logs the root file
 * system's space, but only on the first run or when six hours have passed since the previous run.
 * That timing is tracked in the static lastRunTime, which all instances share.
 */
package com.calvodex.o365.server.scheduler;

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
    private static Logger logger=Logger.getLogger("O365Logger");
    /**
     * The value -1 marks that no run has happened yet in this JVM.
     */
    private static long lastRunTime = -1;

    public MemoryMgmtTask() {
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Free heap counts both the free space in the current heap and the room it can still grow
        // into. For example, max 1000 MB, allocated 600 MB and free 100 MB give 500 MB free, 500
        // MB used and 50.0 percent.
        long totalfreeMemory = freeMemory + (maxMemory - allocatedMemory);
        long totalusedMemory = maxMemory - totalfreeMemory;
        float used= new Long(totalusedMemory).floatValue();
        float aval= new Long(maxMemory).floatValue();
        float usedPer =((used /aval)*100);
        logger.fine("Percentage of memory in use:"+usedPer+"%");
        // 6*60*60*1000 is 21,600,000 ms. lastRunTime is reset on every run below, so the gap is
        // measured from the previous run, not from the last disk-space log.
        if(lastRunTime == -1 || System.currentTimeMillis()-lastRunTime >= (6*60*60*1000)) {
            File f = new File("/");
            // Log the disk space of the root path
            logger.info("TotalSpace:" + f.getTotalSpace());
            logger.info ("FreeSpace:" + f.getFreeSpace());
            logger.info ("UsableSpace:" + f.getUsableSpace());
        }
        // The test is strictly greater, so exactly 80.0 percent writes nothing.
        if(usedPer > 80) {
            logger.log(Level.INFO, "Range Exceed % of Total Memory used: " + usedPer);
            writeToFile(new Float(usedPer).toString());
        }
        lastRunTime = System.currentTimeMillis();
    }

    /**
     * Rebuilds the whole file each time: existing lines are read, each is rejoined with CRLF, the
     * new line is added, and the file is overwritten.
     */
    public static void writeToFile(String val) {
        logger.log(Level.INFO,"writeToFile starts");
        BufferedReader bfre = null;
        String content = new Date(System.currentTimeMillis()).toString()+":Application uses "+val+"% of java heap space.";
        String productHome = System.getProperty("product.home");
        String memOutDirStr = productHome+File.separator+"logs";
        File memOutDir = new File(memOutDirStr);
        // mkdir creates only the last directory level, so if it fails the exists check below skips
        // writing without any message.
        if(!memOutDir.exists()){
            memOutDir.mkdir();
        }
        if(memOutDir.exists()) {
            String processFileStr = productHome+File.separator+"logs"+File.separator+"memOut.txt";
            File processFile = new File(processFileStr);
            FileReader inputFileReader = null;
            FileWriter outFileWriter = null;
            String Inline = null;
            String wholefile="";
            try {
                if (processFile.exists()) {
                    inputFileReader = new FileReader(processFile);
                    bfre = new BufferedReader(inputFileReader);
                    while ((Inline = bfre.readLine()) != null) {
                        wholefile = wholefile + Inline + "\r\n";
                    }
                }
                wholefile = wholefile + content + "\r\n";
                outFileWriter = new FileWriter(processFile);
                outFileWriter.write(wholefile);

            } catch (Exception ex) {
                ex.printStackTrace();
            }finally{
                //Need a another catch again else it will be compile time exception.
                try{
                    if(inputFileReader!=null){
                        inputFileReader.close();
                    }
                    if(outFileWriter!=null){
                        outFileWriter.close();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
