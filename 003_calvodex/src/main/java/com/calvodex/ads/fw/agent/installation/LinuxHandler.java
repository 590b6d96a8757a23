package com.calvodex.ads.fw.agent.installation;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class LinuxHandler {
    private static Logger logger = Logger.getLogger(LinuxHandler.class.getName());
    private static String chmodPermisson = "755";
    private static int port = 22;
    private static final Lock PUT_FILE_LOCK = new ReentrantLock();

    /**
     * This method is to run a command in the remote machine
     *
     * @param hostname machine in which the command needs to be executed
     * @param user
     * @param password
     * @param command what needs to be run in the machine
     * @throws Exception
     */
    public static ProcessResponse executeCommand(String hostname, String user, String password,
            String command) throws Exception {

        JSch jSch = new JSch();
        ChannelExec exec = null;
        ByteArrayOutputStream inputBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();

        Session session = null;
        try {

            session = jSch.getSession(user, hostname, port);
            session.setPassword(password);

            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();

            exec = (ChannelExec)session.openChannel("exec");
            exec.setCommand(command);
            exec.setInputStream(null);
            exec.setErrStream(null);

            exec.connect();
            InputStream inputStream = exec.getInputStream();
            InputStream errorStream = exec.getErrStream();

            byte[] temp = new byte[1024];
            while (true) {

                while (inputStream.available() > 0) {

                    int i = inputStream.read(temp, 0, 1024);
                    if(i < 0){
                        break;
                    }
                    inputBytes.write(temp, 0, i);
                }
                while (errorStream.available() > 0) {
                    int i = errorStream.read(temp, 0, 1024);
                    if(i < 0){
                        break;
                    }
                    errorBytes.write(temp, 0, i);
                }
                if (exec.isClosed()) {
                    if ((inputStream.available() > 0) || (errorStream.available() > 0)) {
                        continue;
                    }
                    break;
                }

            }

            return new ProcessResponse(inputBytes.toString(), errorBytes.toString(), exec.getExitStatus());
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while Executing command on remote machine. Error:" + e.getLocalizedMessage());
            throw e;
        } finally {
            if (exec != null) {
                exec.disconnect();
            }

            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * This method is to change the permission of the files in the remote machine
     *
     * @param hostname
     * @param user
     * @param password
     * @param file file in which the permission needs to be changed
     * @return success/failure
     */
    public static boolean setCHMOD(String hostname, String user, String password,  String file) {
        return setCHMOD(hostname, user,  password,  new String[] {file});
    }

    /**
     * This method is to changye the permission of the files in the remote machine
     *
     * @param hostname
     * @param user
     * @param password
     * @param files list of the files in which the permission needs to be changed
     * @return success/failure
     */
    public static boolean setCHMOD(String hostname, String user, String password, String[] files) {
        JSch jSch = new JSch();

        Session session = null;
        boolean flag = true;
        ChannelSftp channel = null;
        try {

            session = jSch.getSession(user, hostname, port);
            session.setPassword(password);

            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();

            channel = (ChannelSftp)session.openChannel("sftp");
            channel.connect();

            for (String filepath : files) {
                try {
                    if (!setCHMOD(filepath, channel)) {
                        flag = false;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    flag=false;
                }
            }
            session.disconnect();

        } catch (JSchException e) {
            e.printStackTrace();
            logger.severe("Exception while Setting permissons to the remote files. Error:" + e.getLocalizedMessage());
            return false;
        } finally {
            if (session != null) {
                session.disconnect();
            }

            if (channel != null) {
                channel.disconnect();
            }
        }
        return flag;
    }

    /**
     * This method is to run a script in the remote machine
     *
     * @param hostname machine in which the command needs to be executed
     * @param user
     * @param password
     * @param command what needs to be run in the machine
     * @param pathToFile path in which the file should be kept after transfer
     * @param params params that needs to be passed to the files
     * @throws Exception
     */
    public static ProcessResponse runScriptFile(String hostname, String user, String password,

            String command, String pathToFile, String params) throws Exception {

        String commandtoExecute = command + " " + pathToFile + " " + params;

        boolean chmodSet = setCHMOD(hostname, user,password, pathToFile);
        if (!chmodSet) {
            logger.severe("Failed to set permisson. Moving Forward .File: " + pathToFile);
        }

        return executeCommand(hostname, user, password, commandtoExecute);

    }

    /**
     * This method is to change the permission of the file in the remote
     *
     * @param destination file in which permission needs to be changed.
     * @return success/failure.
     */
    private static boolean setCHMOD(String destination, ChannelSftp channel) {

        try {
            channel.chmod(Integer.parseInt(chmodPermisson, 8), destination);
            return true;
        } catch (SftpException ex) {
            ex.printStackTrace();
            logger.severe("Exception while Setting permissons to the remote files. Error:" + ex.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Copies a file or directory from local to a remote system with the given host and user name
     *
     * @param hostName host in which the copy should be done
     * @param userName userName credentials for the remote host
     * @param password password credentials for the remote host
     * @param source file(s) which needs to be moved to the remote machine
     * @param destination locatoion  in which the files needs to be moved
     *
     * @return success/failure
     */

    public static boolean copyToRemoteHost(String hostName, String userName, String password, String source,
            String destination) throws JSchException, SftpException, IOException {
        return copyToRemoteHost(hostName, userName, password, source, destination,null);
    }

    /**
     * Copies a file or directory from local to a remote system with the given host and user name
     *
     * @param hostName host in which the copy should be done
     * @param userName userName credentials for the remote host
     * @param password password credentials for the remote host
     * @param source file(s) which needs to be moved to the remote machine
     * @param destination locatoion  in which the files needs to be moved
     * @param exclude list of the files that needs to be ignored while copying
     *
     * @return success/failure
     */
    public static boolean copyToRemoteHost(String hostName, String userName, String password, String source,
            String destination, String[] exclude)
            throws JSchException, SftpException, IOException {
        return copyToRemoteHost(hostName,userName,password, source, destination,exclude, port, false);
    }

    /**
     * Copies a file or directory from local to a remote system with the given host and user name
     *
     * @param hostName host in which the copy should be done
     * @param userName userName credentials for the remote host
     * @param password password credentials for the remote host
     * @param source file(s) which needs to be moved to the remote machine
     * @param destination locatoion  in which the files needs to be moved
     * @param exclude list of the files that needs to be ignored while copying
     * @param portNum port in which the copy should be done
     * @param isAppend params that says if contents should be appnded if file exists.
     *
     * @return success/failure
     */
    public static boolean copyToRemoteHost(String hostName, String userName, String password, String source, String destination,String[] exclude,int portNum,boolean isAppend)throws SftpException, JSchException, IOException {

        Session session = null;
        ChannelSftp channel = null;
        int mode = isAppend ? ChannelSftp.APPEND: ChannelSftp.OVERWRITE;
        try {
            JSch jSch = new JSch();
            session = jSch.getSession(userName, hostName, portNum);
            session.setPassword(password);

            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();

            channel = null;
            channel = (ChannelSftp)session.openChannel("sftp");
            channel.connect();
            try{
                channel.cd(destination);
            }catch(Exception e){
                e.getLocalizedMessage();
                String location = destination.startsWith("/") ? "/" : "";
                String folders[] = destination.split("/");
                for(int i = 0;i < folders.length; i++){
                    if(folders[i].isEmpty()){
                        continue;
                    }
                    location = location + folders[i];
                    try{
                        channel.mkdir(location);
                    }catch(Exception ex){
                        e.printStackTrace();
                    }
                    location = location + "/";
                }
                channel.cd(destination);
            }

            executeCopy(new File(source), destination, channel, exclude,mode);

            channel.disconnect();
            session.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while Copying Files to remote machine. Error:" + e.getLocalizedMessage());
            throw e;    
        }finally {
            if (session != null){
                session.disconnect();
            }
            if (channel != null){
                channel.disconnect();
            }
        }
        return true;
    }

    private static boolean executeCopy(File localFile, String destPath, ChannelSftp clientChannel,
            String[] exclude, int mode) throws IOException, SftpException {
        FileInputStream localfile=null;
        try {
            if (localFile.isDirectory()) {
                if (exclude != null) {
                    for (String toExclude: exclude) {
                        if (localFile.getName().equalsIgnoreCase(toExclude)) {
                            return true;
                        }
                    }
                }

                try {
                    clientChannel.mkdir(localFile.getName()); //created the directory
                } catch (SftpException ex) {
                    clientChannel.stat(localFile.getName()); //directory already present
                }

                destPath=destPath + "/" +localFile.getName();

                boolean chmodSet = setCHMOD(destPath,clientChannel);
                if(!chmodSet){
                    logger.severe("Failed to set permisson. Moving Forward .File: " + destPath);
                }
                clientChannel.cd(destPath);
                for (File file : localFile.listFiles()) {
                    executeCopy(file, destPath, clientChannel, exclude, mode);
                }
                clientChannel.cd(destPath.substring(0,destPath.lastIndexOf('/')));
                return true;
            }else{
                localfile=new FileInputStream(localFile);
                PUT_FILE_LOCK.lock();
                try {
                    clientChannel.put(localfile,localFile.getName(),mode);
                } finally {
                    PUT_FILE_LOCK.unlock();
                }
                localfile.close();
            }            
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Exception while Copying Files to remote machine. Error:" + e.getLocalizedMessage());
            throw e;
        } finally{
            try{
                if(localfile != null){
                    localfile.close();
                }  
            }catch(Exception ex){
                ex.printStackTrace();   
            }

        }
        return  true;
    }

    public static void setChmodPermisson(String permission){
        chmodPermisson = permission;
    }

    public static void setPort(int port){
        LinuxHandler.port = port;
    }
}
