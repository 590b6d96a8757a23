package com.calvodex.rmp.util;

import com.calvodex.rmp.common.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ExecUtil {
    /*
    *@param: workingDirectory The folder where arg filename is looked for
    *@param fileName filename
    *@param arguments
    *@param isBatch
    *@param isVbs
    *@param writeLog
    */
    public static int executeProcess(String workingDirectory, String fileName, ArrayList<String>  arguments, boolean isBatch, boolean isVbs, boolean writeLog) throws IOException {
        return  executeProcess(workingDirectory, fileName, arguments, isBatch, isVbs, writeLog, false);
    }

    /**
     * Inserts the program (and "cscript" for VBS) at the front of the caller's list, so the list
     * is changed and cannot be reused as-is. Paths are joined with a Windows backslash.
     */
    public static int executeProcess(String workingDirectory, String fileName, ArrayList<String>  arguments, boolean isBatch, boolean isVbs, boolean writeLog, boolean stringResult) throws IOException {
        try{
            if(isVbs){
                arguments.add(0, "cscript");
                arguments.add(1, workingDirectory+"\\"+fileName);
            }else{
                arguments.add(0, workingDirectory+"\\"+fileName);
            }
            ProcessBuilder proc = new ProcessBuilder(arguments);
            proc.directory(new File(workingDirectory));
            proc.redirectErrorStream(true);
            if(writeLog){
                // The log is appended to across runs. Output and errors both go to it, so the
                // streams read below are then empty.
                File log = new File(workingDirectory+"\\"+fileName+".txt");
                log.createNewFile();
                proc.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            }
            Process p = proc.start();
            // Non-batch processes are not waited for; 0 means started, not succeeded.
            if(!isBatch)
            return 0;
            String line = null;
            InputStream stderr = p.getErrorStream();
            InputStreamReader isr = new InputStreamReader(stderr);
            BufferedReader bufReader = new BufferedReader(isr);
            // Errors are merged into the output, so the error stream is empty and the output,
            // read to its end, cannot fill up while the child runs. Any exception gives -1.
            while ((line = bufReader.readLine()) != null) {
            LogWriter.general.severe(line);
            }
            stderr = p.getInputStream();
            isr = new InputStreamReader(stderr);
            bufReader = new BufferedReader(isr);
            while ((line = bufReader.readLine()) != null) {
            LogWriter.general.info(line);
            }
            // wait for process to complete
            return p.waitFor();
        }catch(Exception e){
            LogWriter.general.severe(String.format("Exec %s Exep : %s",fileName,e));
            return -1;
        }
    }
}
