/*
 * Queues alert mails as rows in the O365MailQueue table and delivers them over SMTP from one
 * background worker thread, with a second path that sends a single message at once without the
 * queue. addToQueue stores rows and wakes the worker. run builds the SMTP session and transport
 * with createConnection, then loops: it waits on the shared sync monitor, probes the mail server
 * with a socket, and hands batches to sendMails, which deletes the rows it delivered and lowers
 * the pending count. All state is static and shared between the worker and its callers: session,
 * transport, settings, pendingMailsCount and the isAlive, refreshSession and mailServerAvailable
 * flags. updateSession sets refreshSession so the worker rebuilds the connection before its next
 * batch, and stopMailer clears isAlive to end the loop. sendMailsOthers uses the same session and
 * transport, and starts the worker if it is still in the NEW state.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.ZipUtil;
import com.calvodex.o365.server.db.DBUtil;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Thread so that the single INSTANCE can act as the queue worker; sendMailsOthers starts
 * it when its state is still NEW.
 */
public class AlertMailer extends Thread
{
    /**
     * The one worker instance; all members except run, queueChecker and checkMailServer are
     * static, so callers use the class directly.
     */
    public static final AlertMailer INSTANCE = new AlertMailer();
    /**
     * Shared SMTP transport, null until createConnection first reaches getTransport;
     * createConnection closes the old one before replacing it, and sendMails and sendMailsOthers
     * both send through it.
     */
    public static Transport transport = null;
    public static String username = "";
    /**
     * Set to null when a connection attempt fails or checkMailServer cannot reach the server; run
     * treats null as the signal to reconnect, and it skips sendMails until the session is set
     * again.
     */
    public static Session session = null;
    /**
     * Mail settings JSON from MailHandler.getMailSettings; the keys read here are SERVER_NAME,
     * PORT, USER_NAME, PASSWORD, CONNECTION_SECURITY, FROM_MAIL_ID and ENABLE_HTML_FORMAT, and
     * without SERVER_NAME nothing is queued and no connection is built.
     */
    public static JSONObject serverProps = null;
    /**
     * Cleared by stopMailer; the run loop checks it, sendMails checks it before each message, and
     * sendMailsOthers checks it before building and before sending.
     */
    public static boolean isAlive = true;
    /**
     * checkMailServer sets it before each batch, and processMailException clears it on an
     * IOException, which ends the current sendMails batch.
     */
    public static boolean mailServerAvailable = true;
    /**
     * Monitor that guards pendingMailsCount and carries the wait/notify handshake between the
     * worker and the other methods.
     */
    private static Object sync = new Object();
    /**
     * Number of queued rows the worker counts as pending. queueChecker loads it from the table,
     * addToQueue raises it and sendMails lowers it by the rows it deleted; the worker waits only
     * while it is zero.
     */
    private static Long pendingMailsCount = 0L;
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Set by updateSession and cleared only after createConnection connects; while it is set,
     * sendMails stops before sending and sendMailsOthers skips the send.
     */
    private static boolean refreshSession = false;
    
    public static AlertMailer getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * Clearing isAlive stops the run loop and makes sendMails stop after the current message. A
     * waiting worker is woken so it can end.
     */
    public static void stopMailer()
    {
        // notify wakes one waiter, but the worker must take the monitor again before it can leave
        // wait, so it resumes only after this half-second sleep ends and the block exits.
        synchronized (sync)
        {
            isAlive = false;
            sync.notify();
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e)
            {
                logger.log(Level.INFO,e.getMessage(),e);
            }
        }
    }
    
    /**
     * Rebuilds the SMTP session and an open transport from freshly read settings, then wakes the
     * worker. Nothing happens when the settings lack SERVER_NAME. Any failure, such as missing
     * PORT, a refused connect or rejected credentials, is logged, leaves session null and is
     * followed by a 500 ms pause, so run retries on a later pass.
     */
    public static void createConnection()
    {
        try
        {
            serverProps = MailHandler.getMailSettings();
            if (serverProps.has("SERVER_NAME"))
            {
                String mailServer = serverProps.getString("SERVER_NAME");
                String mailPort = serverProps.getString("PORT");
                String mailAuthenUser = serverProps.has("USER_NAME") ? serverProps.getString("USER_NAME") : "";
                String mailAuthenPwd = serverProps.has("PASSWORD") ? serverProps.getString("PASSWORD") : "";
                String securityType = serverProps.has("CONNECTION_SECURITY") ? serverProps.getString("CONNECTION_SECURITY") : "";
                // Cleared first so that a failure further down also leaves it null, which is what
                // run checks to retry.
                session = null;
                boolean authRequired = false;
                Properties systemProps = System.getProperties();
                // Cloning the system properties keeps JVM-wide mail settings as defaults without
                // writing the SMTP keys back into System.
                Properties properties = (Properties) systemProps.clone();
                properties.put("mail.smtp.host", mailServer);
                properties.put("mail.smtp.port", mailPort);
                // JavaMail's sendpartial lets a message go to the accepted recipients when the
                // server rejects some of them, instead of failing the whole send.
                properties.put("mail.smtp.sendpartial", "true");
                properties.put("mail.smtp.auth", "false");
                // Authentication turns on when either credential is non-empty; for example
                // USER_NAME "ops" with an empty PASSWORD still enables it, while both empty gives
                // an unauthenticated session.
                if (mailAuthenUser != null && mailAuthenPwd != null && (!mailAuthenUser.equals("") || !mailAuthenPwd.equals("")))
                {
                    properties.put("mail.smtp.auth", "true");
                    authRequired = true;
                }
                // SSL wraps the socket from the start on the same port, with no fallback to a
                // plain socket. TLS upgrades a plain connection with STARTTLS and fails if the
                // server does not offer it. Any other value, including the empty default, leaves
                // the connection unencrypted.
                if ("SSL".equalsIgnoreCase(securityType))
                {
                    properties.put("mail.smtp.socketFactory.port", mailPort);
                    properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    properties.put("mail.smtp.socketFactory.fallback", "false");
                }
                else if ("TLS".equalsIgnoreCase(securityType))
                {
                    properties.put("mail.smtp.starttls.enable", "true");
                    properties.put("mail.smtp.starttls.required", "true");
                }
                if (authRequired)
                {
                    Authenticator auth = new SMTPAuthenticator(mailAuthenUser, mailAuthenPwd);
                    session = Session.getInstance(properties, auth);
                }
                else
                {
                    session = Session.getInstance(properties);
                }
                session.setDebug(false);
                // A failure while closing the old transport is only logged, so the reconnect still
                // goes ahead.
                if (transport != null)
                {
                    try
                    {
                        transport.close();
                    }
                    catch (MessagingException e)
                    {
                        logger.log(Level.INFO,e.getMessage(),e);
                    }
                }
                transport = session.getTransport("smtp");
                // connect() with no arguments takes host and port from the session properties, and
                // credentials from the SMTPAuthenticator when auth is on.
                transport.connect();
                // The refresh request is cleared only after a successful connect; the notify lets
                // a worker waiting on sync continue with the new session.
                refreshSession = false;
                synchronized (sync)
                {
                    sync.notify();
                }
            }
        }
        catch (Exception e)
        {
            session = null;
            logger.log(Level.INFO,e.getMessage(),e);
            try
            {
                // The pause slows a tight retry while the worker keeps calling this against a
                // server it cannot reach.
                Thread.sleep(500);
            }
            catch (InterruptedException e1)
            {
                logger.log(Level.INFO,e1.getMessage(),e1);
            }
        }
    }
    
    /**
     * Stores each JSON message in msgs as one O365MailQueue row in a single add, then raises the
     * pending count by msgs.size(). Messages are dropped when the settings have no SERVER_NAME.
     * Each element must be a JSONObject with a MESSAGE_BODY string; otherwise getString throws
     * before the add, and nothing from the list is stored.
     */
    public static void addToQueue(ArrayList msgs) throws Exception
    {
        // Settings are loaded here when still null, so callers can queue before the worker has
        // ever connected.
        if (serverProps == null)
        {
            serverProps = MailHandler.getMailSettings();
        }
        if (serverProps.has("SERVER_NAME"))
        {
            DataObject mails = new WritableDataObject();
            for (int k = 0; k < msgs.size(); k++)
            {
                JSONObject msg = (JSONObject) msgs.get(k);
                Row mailRow = new Row("O365MailQueue");
                mailRow.set("TO_ADDRESSES", msg.opt("TO_ADDRESSES"));
                String ccAddressList = "";
                // CC_ADDRESS must be a String[] held inside the JSON object, not a JSONArray. It
                // is flattened to one comma string: {"a@x","b@y"} becomes "a@x,b@y", with no
                // trailing comma.
                String[] cc = (String[]) msg.opt("CC_ADDRESS");
                if (cc != null)
                {
                    for (int i = 0; i < cc.length; i++)
                    {
                        ccAddressList = ccAddressList + cc[i] + (i < cc.length - 1 ? "," : "");
                    }
                }
                ccAddressList = ccAddressList.equals("") ? null : ccAddressList;
                mailRow.set("CC_ADDRESS", ccAddressList);
                // The sender falls back to FROM_MAIL_ID from the settings when the message has
                // none; sendMails applies the same fallback again when the stored value is empty.
                mailRow.set("FROM_ADDRESS", msg.has("FROM_ADDRESS") ? msg.opt("FROM_ADDRESS") : serverProps.opt("FROM_MAIL_ID"));
                mailRow.set("SUBJECT", msg.opt("SUBJECT"));
                mailRow.set("MAIL_PRIORITY", msg.opt("MAIL_PRIORITY"));
                mailRow.set("HTML_FORMAT", msg.optBoolean("HTML_FORMAT"));
                mailRow.set("TRIGGERED", msg.opt("TRIGGERED"));
                mailRow.set("ATTACHMENTS", msg.opt("ATTACHMENTS"));
                String msgBody = msg.getString("MESSAGE_BODY");
                // Long bodies are split across two columns
                if (msgBody.length() > 4000)
                {
                    // Example: a 9000-character body puts characters 0 to 3999 in MAIL_BODY1 and
                    // the remaining 5000 in MAIL_BODY2, and sendMails joins them again; exactly
                    // 4000 characters stays in MAIL_BODY1 alone.
                    mailRow.set("MAIL_BODY1", msgBody.substring(0, 4000));
                    mailRow.set("MAIL_BODY2", msgBody.substring(4000, msgBody.length()));
                }
                else
                {
                    mailRow.set("MAIL_BODY1", msgBody);
                }
                mails.addRow(mailRow);
            }
            // The rows are persisted before the count changes, so the worker is never told about
            // rows that are not stored yet.
            CommonUtil.getPersistenceLite().add(mails);
            synchronized (sync)
            {
                // The notify is needed only when the count is zero, because the worker waits only
                // then; the woken worker reads the raised count once this block releases the
                // monitor.
                if (pendingMailsCount == 0)
                {
                    sync.notify();
                }
                pendingMailsCount = pendingMailsCount + msgs.size();
            }
        }
    }
    
    /**
     * Delivers one batch of queued rows over the shared transport and deletes the rows it sent. A
     * row whose TO list does not parse is skipped and stays queued, and a send failure is logged
     * and also leaves its row queued. An IOException behind a failure stops the batch through
     * mailServerAvailable. On every exit, whether normal, early or by exception, the IDs collected
     * in sentMails are deleted and subtracted from the pending count.
     */
    public static void sendMails() throws Exception
    {
        // Holds the MAIL_QUEUE_ID of each delivered row; it is the only input to the delete
        // criteria.
        ArrayList sentMails = new ArrayList();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("O365MailQueue"));
            List<SortColumn> sortList = new ArrayList<SortColumn>();
            // Rows are taken by priority first (1 is high), then in ascending MAIL_QUEUE_ID order.
            sortList.add(new SortColumn(Column.getColumn("O365MailQueue","MAIL_PRIORITY"), true));
            sortList.add(new SortColumn(Column.getColumn("O365MailQueue","MAIL_QUEUE_ID"), true));
            sq.addSortColumns(sortList);
            sq.addSelectColumn(Column.getColumn("O365MailQueue", "*"));
            // Only the first 50 rows of the sorted order are read; the rest wait for later passes
            // of the run loop.
            sq.setRange(new Range(0, 50));
            DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
            Iterator<Row> it = dObj.getRows("O365MailQueue");
            while (it.hasNext() && (isAlive))
            {
                MimeMessage mess = new MimeMessage(session);
                InternetAddress[] toInternetAddress = null;
                Row msgRow = it.next();
                JSONObject msg = DBUtil.rowToJson(msgRow);
                // TO_ADDRESSES is one comma-separated string; "a@x, b@y" gives two addresses after
                // trim.
                String[] to = msg.optString("TO_ADDRESSES").split(",");
                toInternetAddress = new InternetAddress[to.length];
                try
                {
                    for (int i = 0; i < to.length; i++)
                    {
                        toInternetAddress[i] = new InternetAddress(to[i].trim());
                    }
                }
                catch (MessagingException e)
                {
                    // Skipping the row without adding it to sentMails leaves it in the table to be
                    // tried again in a later batch.
                    logger.log(Level.INFO,e.getMessage(),e);
                    continue;
                }
                mess.setRecipients(Message.RecipientType.TO, toInternetAddress);
                // optString returns an empty string for a missing key, so the empty test alone
                // decides the fallback to FROM_MAIL_ID.
                if ((msg.optString("FROM_ADDRESS") != null) && (!msg.optString("FROM_ADDRESS").equals("")))
                {
                    mess.setFrom(new InternetAddress(msg.optString("FROM_ADDRESS")));
                }
                else
                {
                    mess.setFrom(new InternetAddress(serverProps.optString("FROM_MAIL_ID")));
                }
                if (msg.has("CC_ADDRESS"))
                {
                    // Here CC_ADDRESS is the comma-joined string that addToQueue wrote.
                    String[] cc = msg.getString("CC_ADDRESS").split(",");
                    InternetAddress[] ccInternetAddress = new InternetAddress[cc.length];
                    for (int i = 0; i < cc.length; i++)
                    {
                        ccInternetAddress[i] = new InternetAddress(cc[i].trim());
                    }
                    mess.setRecipients(Message.RecipientType.CC, ccInternetAddress);
                }
                // Only priorities 1 and 5 set the Importance and X-Priority headers; any other
                // value, such as 3, is sent without them.
                if (msg.opt("MAIL_PRIORITY").equals(1L))
                {
                    mess.setHeader("Importance", "High");
                    mess.setHeader("X-Priority", "1");
                }
                else if (msg.opt("MAIL_PRIORITY").equals(5L))
                {
                    mess.setHeader("Importance", "Low");
                    mess.setHeader("X-Priority", "5");
                }
                String type;
                if (msg.optBoolean("HTML_FORMAT"))
                {
                    type = "text/html;charset=UTF-8";
                }
                else
                {
                    type = "text/plain;charset=utf-8";
                }
                // optString yields an empty string for a missing MAIL_BODY2, so a short body is
                // unchanged by the join.
                String message = msg.optString("MAIL_BODY1") + msg.optString("MAIL_BODY2");
                // ATTACHMENTS is stored as JSON text. Its FILE_NAME array lists files, and its
                // DIRECTORY_PATH and ATTACHMENT_TYPE act as defaults for entries that lack their
                // own.
                JSONObject mailAttachments = msg.has("ATTACHMENTS") ? new JSONObject(msg.getString("ATTACHMENTS")) : new JSONObject();
                JSONArray fileArray = mailAttachments.has("FILE_NAME") ? mailAttachments.getJSONArray("FILE_NAME") : new JSONArray();
                if (mailAttachments.has("IMG_CONTENT"))
                {
                    String imgContent = mailAttachments.getString("IMG_CONTENT");
                    String pattern1 = "<img src=\"" + imgContent + "\\";
                    String pattern2 = "\"";
                    // Finds img tags whose src is IMG_CONTENT, a backslash and a file name. With
                    // IMG_CONTENT "imgs", src="imgs\logo.png" becomes src="cid:logo.png", and
                    // logo.png is added as an IMAGE entry that later gets Content-ID <logo.png>.
                    Pattern p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
                    Matcher m = p.matcher(message);
                    while (m.find())
                    {
                        String replaceContent = "\"" + imgContent + "\\" + m.group(1) + pattern2;
                        String replaceWith = "\"cid:" + m.group(1) + "\"";
                        // The matcher still scans the original text, but replace rewrites every
                        // copy at once, so a repeated image fails this check on later matches and
                        // is attached only once.
                        if (message.contains(replaceContent))
                        {
                            JSONObject imgFiles = new JSONObject();
                            message = message.replace(replaceContent, replaceWith);
                            imgFiles.put("SERVER_FILE_NAME", m.group(1));
                            imgFiles.put("ATTACHMENT_TYPE", "IMAGE");
                            fileArray.put(imgFiles);
                        }
                    }
                }
                // The plain body is set first; when there are attachments it is replaced below by
                // a multipart whose first part carries the same body.
                mess.setContent(message, type);
                String defaultDirPath = mailAttachments.optString("DIRECTORY_PATH");
                String defaultAttachType = mailAttachments.optString("ATTACHMENT_TYPE");
                if (fileArray.length() > 0)
                {
                    BodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setContent(message, type);
                    Multipart multipart = new MimeMultipart();
                    multipart.addBodyPart(messageBodyPart);
                    for (int j = 0; j < fileArray.length(); j++)
                    {
                        JSONObject fileObj = (JSONObject) fileArray.get(j);
                        // Per-entry ATTACHMENT_TYPE and DIRECTORY_PATH override the defaults;
                        // entries added for inline images carry no directory and are looked up in
                        // the default one.
                        String attachType = fileObj.has("ATTACHMENT_TYPE") ? fileObj.getString("ATTACHMENT_TYPE") : defaultAttachType;
                        String dir = fileObj.has("DIRECTORY_PATH") ? fileObj.getString("DIRECTORY_PATH") : defaultDirPath;
                        String serverFileName = fileObj.getString("SERVER_FILE_NAME");
                        if (attachType.equalsIgnoreCase("FILE") || attachType.equalsIgnoreCase("IMAGE"))
                        {
                            File cpFile = new File(dir);
                            // The directory is listed and names are compared ignoring case, so
                            // SERVER_FILE_NAME "Report.PDF" matches report.pdf; a missing or
                            // unreadable directory yields no files, and the entry is left out.
                            File[] fList = cpFile.listFiles();
                            for (File file : (fList != null ? fList : new File[0]))
                            {
                                String attachName = file.getName();
                                if (attachName.equalsIgnoreCase(serverFileName))
                                {
                                    // A non-empty CLIENT_FILE_NAME changes only the name the
                                    // recipient sees; the server name still picks the file and,
                                    // for images, the Content-ID.
                                    if (fileObj.has("CLIENT_FILE_NAME") && (fileObj.get("CLIENT_FILE_NAME") != null) && (!"".equals(fileObj.get("CLIENT_FILE_NAME"))))
                                    {
                                        attachName = (String) fileObj.get("CLIENT_FILE_NAME");
                                    }
                                    messageBodyPart = new MimeBodyPart();
                                    FileDataSource source = new FileDataSource(file);
                                    messageBodyPart.setDataHandler(new DataHandler(source));
                                    // Ordinary files become named attachments, with the name
                                    // MIME-encoded for non-ASCII text; images are marked inline,
                                    // with a Content-ID that matches the cid: reference written
                                    // into the body.
                                    if (!attachType.equalsIgnoreCase("IMAGE"))
                                    {
                                        messageBodyPart.setFileName(MimeUtility.encodeText(attachName));
                                    }
                                    else
                                    {
                                        String subtype = FilenameUtils.getExtension(attachName);
                                        messageBodyPart.addHeader("Content-Disposition", "inline;filename=" + attachName);
                                        messageBodyPart.addHeader("Content-Type", "image/" + subtype);
                                        messageBodyPart.addHeader("Content-ID", "<" + serverFileName + ">");
                                    }
                                    multipart.addBodyPart(messageBodyPart);
                                }
                            }
                        }
                        else if (attachType.equalsIgnoreCase("ZIP"))
                        {
                            // For ZIP the directory path is the archive file itself; it is
                            // attached as ATTACHMENT_NAME plus ".ZIP", or as REPORTS.ZIP when the
                            // entry has no name.
                            String attachmentName = fileObj.has("ATTACHMENT_NAME") ? fileObj.getString("ATTACHMENT_NAME") + ".ZIP" : "REPORTS.ZIP";
                            messageBodyPart = new MimeBodyPart();
                            FileDataSource source = new FileDataSource(dir);
                            messageBodyPart.setDataHandler(new DataHandler(source));
                            messageBodyPart.setFileName(MimeUtility.encodeText(attachmentName));
                            multipart.addBodyPart(messageBodyPart);
                        }
                    }
                    mess.setContent(multipart);
                }
                mess.setSentDate(new Date());
                mess.setSubject(msg.optString("SUBJECT"));
                // Pointing the context class loader at the loader of the mail classes lets the
                // activation framework find its content handlers while saveChanges builds the MIME
                // structure.
                Thread.currentThread().setContextClassLoader(mess.getClass().getClassLoader());
                mess.saveChanges();
                // A stop or refresh request ends the batch before this message goes out: rows
                // already sent are deleted, and this row stays queued for a later batch.
                if ((!isAlive) || refreshSession)
                {
                    CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MailQueue", "MAIL_QUEUE_ID"), sentMails.toArray(), 8));
                    break;
                }
                try
                {
                    // A dropped connection is rebuilt before sending, and createConnection
                    // reassigns the static field. Transport.send is static in JavaMail, so the
                    // message is delivered over a connection opened from the session it was built
                    // with, whichever instance it is called through.
                    if (!AlertMailer.transport.isConnected())
                    {
                        AlertMailer.transport.close();
                        createConnection();
                    }
                    AlertMailer.transport.send(mess);
                    msgRow.set("TRIGGERED", true);
                    // Only rows that sent without an exception are recorded for deletion.
                    sentMails.add(msg.get("MAIL_QUEUE_ID"));
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO,e.getMessage(),e);
                    // The row stays queued; if the failure came from an IOException,
                    // mailServerAvailable is now false and the check below ends the batch.
                    processMailException(e);
                }
                if (!mailServerAvailable)
                {
                    break;
                }
            }
            // Only rows delivered in this batch are deleted. The count drops by the same number,
            // so skipped or failed rows keep it above zero and the worker returns to them without
            // waiting.
            CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MailQueue", "MAIL_QUEUE_ID"), sentMails.toArray(), 8));
            synchronized (sync)
            {
                pendingMailsCount = pendingMailsCount - sentMails.size();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
            // Rows sent before the failure are removed, so they are not sent again.
            try
            {
                CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365MailQueue", "MAIL_QUEUE_ID"), sentMails.toArray(), 8));
                synchronized (sync)
                {
                    pendingMailsCount = pendingMailsCount - sentMails.size();
                }
            }
            catch (Exception e1)
            {
                logger.log(Level.INFO,e1.getMessage(),e1);
            }
        }
    }
    
    /**
     * Reloads the settings and flags a refresh; the worker does the actual reconnect in run, and a
     * sendMails batch in progress stops before its next message.
     */
    public static void updateSession() throws Exception
    {
        serverProps = MailHandler.getMailSettings();
        refreshSession = true;
        synchronized (sync)
        {
            sync.notify();
        }
    }
    
    /**
     * Follows the chain of nested MessagingExceptions through getNextException, logging each
     * nested one, and stops at the first link that is not a MessagingException or at the end of
     * the chain. If an IOException appears in the chain, the server is marked unavailable.
     * Example: a MessagingException whose next exception is a SocketException takes the
     * IOException branch and clears mailServerAvailable.
     */
    private static void processMailException(Exception ex)
    {
        do
        {
            if (ex instanceof MessagingException)
            {
                ex = ((MessagingException) ex).getNextException();
                if (ex != null)
                {
                    logger.log(Level.INFO,ex.getMessage());
                }
            }
            else if (ex instanceof IOException)
            {
                logger.log(Level.INFO,"Network Failure or Mail Server Down " + ex.getMessage());
                logger.log(Level.INFO, ex.getMessage(), ex);
                mailServerAvailable = false;
                ex = null;
            }
            else
            {
                logger.log(Level.INFO,"The exception is :" + ex.getMessage());
                logger.log(Level.INFO, ex.getMessage(), ex);
                ex = null;
            }
        }
        while (ex != null);
    }
    
    /**
     * Builds and sends one message straight away, without the queue, and rethrows any send failure
     * to the caller after processMailException. The keys differ from the queued path: the body is
     * MESSAGE, priority is PRIORITY, and the attachment keys sit at the top level of msg. When the
     * worker is stopped nothing is done, and when a refresh is pending the message is built but
     * not sent, with no error raised.
     */
    public static void sendMailsOthers(JSONObject msg) throws Exception
    {
        logger.log(Level.INFO,"AlertMailer:sendMailsOthers::isAlive: " + isAlive);
        // Only the first call starts the worker; later calls find it past NEW, and a thread that
        // has ended is not started again.
        if (INSTANCE.getState() == Thread.State.NEW)
        {
            INSTANCE.start();
            logger.log(Level.INFO,"AlertMailer Thread Started");
        }
        if (isAlive)
        {
            MimeMessage mess = new MimeMessage(session);
            String message = msg.getString("MESSAGE");
            InternetAddress[] toInternetAddress = null;
            String[] to = msg.optString("TO_ADDRESSES").split(",");
            toInternetAddress = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++)
            {
                toInternetAddress[i] = new InternetAddress(to[i].trim());
            }
            mess.setRecipients(Message.RecipientType.TO, toInternetAddress);
            if ((msg.optString("FROM_ADDRESS") != null) && (!msg.optString("FROM_ADDRESS").equals("")))
            {
                mess.setFrom(new InternetAddress(msg.optString("FROM_ADDRESS")));
            }
            else
            {
                mess.setFrom(new InternetAddress(serverProps.optString("FROM_MAIL_ID")));
            }
            logger.log(Level.INFO,"Basic settings set::before setting priority");
            if (msg.has("PRIORITY"))
            {
                // Only High or Low, in any case, are accepted, and the same text goes into both
                // the Importance and X-Priority headers.
                String type = msg.get("PRIORITY").toString();
                if (type.equalsIgnoreCase("High") || type.equalsIgnoreCase("Low"))
                {
                    mess.setHeader("Importance", type);
                    mess.setHeader("X-Priority", type);
                }
            }
            // HTML is chosen when either the message or the settings enable it; a message without
            // ENABLE_HTML_FORMAT still gets text/html when the settings have it true.
            String type = ((msg.has("ENABLE_HTML_FORMAT") && msg.getBoolean("ENABLE_HTML_FORMAT") || (serverProps.has("ENABLE_HTML_FORMAT") && serverProps.getBoolean("ENABLE_HTML_FORMAT")))) ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8";
            mess.setContent(message, type);
            if (msg.has("CC_ADDRESS"))
            {
                // CC_ADDRESS must be a String[] object inside the JSON here, as in addToQueue.
                String[] cc = (String[]) msg.get("CC_ADDRESS");
                InternetAddress[] ccInternetAddress = new InternetAddress[cc.length];
                for (int i = 0; i < cc.length; i++)
                {
                    ccInternetAddress[i] = new InternetAddress(cc[i].trim());
                }
                mess.setRecipients(Message.RecipientType.CC, ccInternetAddress);
            }
            logger.log(Level.INFO,"CC Address has been set, if any");
            // Inline images found below are appended to this array, so a message with only inline
            // images still counts as having files.
            JSONArray fileArray = msg.has("FILE_NAME") ? msg.getJSONArray("FILE_NAME") : new JSONArray();
            logger.log(Level.INFO,"FileArray:: " + fileArray);
            if (!msg.optString("IMG_CONTENT").equals(""))
            {
                // The same img src rewrite as in sendMails, with IMG_CONTENT taken from the
                // message itself.
                String pattern1 = "<img src=\"" + msg.getString("IMG_CONTENT") + "\\";
                String pattern2 = "\"";
                Pattern p = Pattern.compile(Pattern.quote(pattern1) + "(.*?)" + Pattern.quote(pattern2));
                Matcher m = p.matcher(message);
                while (m.find())
                {
                    String replaceContent = "\"" + msg.getString("IMG_CONTENT") + "\\" + m.group(1) + pattern2;
                    String attachType = "\"cid:" + m.group(1) + "\"";
                    if (message.contains(replaceContent))
                    {
                        JSONObject imgFiles = new JSONObject();
                        message = message.replace(replaceContent, attachType);
                        imgFiles.put("SERVER_FILE_NAME", m.group(1));
                        imgFiles.put("ATTACHMENT_TYPE", "IMAGE");
                        fileArray.put(imgFiles);
                    }
                }
            }
            boolean checkFlag = !msg.optString("ATTACHMENT_TYPE").isEmpty();
            logger.log(Level.INFO,"Check flag: " + checkFlag);
            // A multipart is built only when ATTACHMENT_TYPE is non-empty; otherwise the plain
            // body set above is what gets sent.
            if (!msg.optString("ATTACHMENT_TYPE").isEmpty())
            {
                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setContent(message, type);
                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);
                // With files and COMPRESS_ATTACHMENTS true, every listed file goes into one zip.
                // With files and no compression, each file is attached on its own. With no files,
                // the single-file path reads the top-level FILE_NAME and DIRECTORY_PATH.
                if ((fileArray.length() > 0) && (msg.optBoolean("COMPRESS_ATTACHMENTS")))
                {
                    logger.log(Level.INFO,"bulk attachment with zip compression on process...");
                    compressAndAttachFiles(fileArray, msg, messageBodyPart, multipart);
                }
                else if (fileArray.length() > 0)
                {
                    logger.log(Level.INFO,"bulk attachment on process...");
                    attachBulkAttachment(fileArray, msg, messageBodyPart, multipart);
                }
                else
                {
                    logger.log(Level.INFO,"single attachment on process...");
                    attachSingleAttachment(msg, messageBodyPart, multipart);
                }
                mess.setContent(multipart);
                logger.log(Level.INFO,"Multipart content set..");
            }
            mess.setSentDate(new Date());
            // The subject is encoded as UTF-8 so that non-ASCII text survives in the header.
            mess.setSubject(msg.optString("SUBJECT"), "UTF-8");
            Thread.currentThread().setContextClassLoader(mess.getClass().getClassLoader());
            mess.saveChanges();
            // Unlike sendMails, no reconnect is tried here before the send.
            if ((isAlive) && (!refreshSession))
            {
                try
                {
                    AlertMailer.transport.send(mess);
                    logger.log(Level.INFO,"AlertMailer::: Mail successful send..");
                }
                catch (Exception e)
                {
                    processMailException(e);
                    // The failure is rethrown so the caller learns of it; the worker thread and
                    // the queue are not affected.
                    throw e;
                }
            }
        }
    }
    
    /**
     * Attaches the file named by the top-level FILE_NAME from DIRECTORY_PATH for type FILE, or
     * DIRECTORY_PATH itself as REPORTS.ZIP or ATTACHMENT_NAME plus ".ZIP" for type ZIP; both keys
     * must be present or getString throws. Names are compared ignoring case, so every file whose
     * name differs only in case is attached. The messageBodyPart parameter is reassigned only
     * locally, so the caller's body part stays first in the multipart.
     */
    private static void attachSingleAttachment(JSONObject msg, BodyPart messageBodyPart, Multipart multipart) throws Exception
    {
        String dir = msg.getString("DIRECTORY_PATH");
        String file = msg.getString("FILE_NAME");
        if (msg.optString("ATTACHMENT_TYPE").equalsIgnoreCase("FILE"))
        {
            File cpFile = new File(dir);
            File[] fList = cpFile.listFiles();
            if (fList != null)
            {
                for (int i = 0; i < fList.length; i++)
                {
                    String attachName = fList[i].getName();
                    if (attachName.equalsIgnoreCase(file))
                    {
                        messageBodyPart = new MimeBodyPart();
                        FileDataSource source = new FileDataSource(fList[i]);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        messageBodyPart.setFileName(MimeUtility.encodeText(attachName));
                        multipart.addBodyPart(messageBodyPart);
                    }
                }
            }
        }
        else if (msg.optString("ATTACHMENT_TYPE").equalsIgnoreCase("ZIP"))
        {
            String attachmentName = msg.has("ATTACHMENT_NAME") ? msg.getString("ATTACHMENT_NAME") + ".ZIP" : "REPORTS.ZIP";
            messageBodyPart = new MimeBodyPart();
            FileDataSource source = new FileDataSource(dir);
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(MimeUtility.encodeText(attachmentName));
            multipart.addBodyPart(messageBodyPart);
        }
    }
    
    /**
     * Zips all listed files into a temporary file named by a random UUID under java.io.tmpdir,
     * attaches it through the ZIP branch of attachBulkAttachment, then gives that part an
     * in-memory copy and deletes the file. Each path is the directory, a separator and
     * SERVER_FILE_NAME, with the entry's own DIRECTORY_PATH before the message's; dir "/r" and
     * "a.csv" give "/r/a.csv". The part is named from the message's ATTACHMENT_NAME plus ".ZIP",
     * or REPORTS.ZIP; the SERVER_FILE_NAME set below is read but not used for the name.
     */
    private static void compressAndAttachFiles(JSONArray fileArray, JSONObject mailProps, BodyPart messageBodyPart, Multipart multipart) throws Exception
    {
        JSONArray zipFileArray = new JSONArray();
        String defaultDirPath = mailProps.optString("DIRECTORY_PATH");
        ArrayList<File> validFilesList = new ArrayList<File>();
        File zipFileDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        for (int i = 0; i < fileArray.length(); i++)
        {
            JSONObject fileObj = (JSONObject) fileArray.get(i);
            String serverFileName = fileObj.getString("SERVER_FILE_NAME");
            String dir = fileObj.has("DIRECTORY_PATH") ? fileObj.getString("DIRECTORY_PATH") : defaultDirPath;
            validFilesList.add(new File(dir + File.separator + serverFileName));
        }
        ZipUtil.makeZip(zipFileDir.getAbsoluteFile(), validFilesList, null);
        JSONObject fileObject = new JSONObject();
        fileObject.put("SERVER_FILE_NAME", "REPORTS.zip");
        fileObject.put("ATTACHMENT_TYPE", "ZIP");
        fileObject.put("DIRECTORY_PATH", zipFileDir.getAbsolutePath());
        zipFileArray.put(fileObject);
        attachBulkAttachment(zipFileArray, mailProps, messageBodyPart, multipart);
        // The archive is read into memory so the temporary file can be removed at once.
        BodyPart zipPart = multipart.getBodyPart(multipart.getCount() - 1);
        zipPart.setDataHandler(new DataHandler(new ByteArrayDataSource(Files.readAllBytes(zipFileDir.toPath()), "application/octet-stream")));
        zipFileDir.delete();
    }
    
    /**
     * Appends one part per matching file, in array order. FILE and IMAGE entries attach each file
     * in the chosen directory whose name equals SERVER_FILE_NAME ignoring case. ZIP entries attach
     * the DIRECTORY_PATH file as an archive. Per-entry type and directory override the
     * message-level defaults, and entries of other types add nothing.
     */
    private static void attachBulkAttachment(JSONArray fileArray, JSONObject mailProps, BodyPart messageBodyPart, Multipart multipart) throws Exception
    {
        String defaultDirPath = mailProps.optString("DIRECTORY_PATH");
        String defaultAttachType = mailProps.optString("ATTACHMENT_TYPE");
        for (int j = 0; j < fileArray.length(); j++)
        {
            JSONObject fileObj = (JSONObject) fileArray.get(j);
            String attachType = fileObj.has("ATTACHMENT_TYPE") ? fileObj.getString("ATTACHMENT_TYPE") : defaultAttachType;
            String serverFileName = fileObj.getString("SERVER_FILE_NAME");
            String dir = fileObj.has("DIRECTORY_PATH") ? fileObj.getString("DIRECTORY_PATH") : defaultDirPath;
            if (attachType.equalsIgnoreCase("FILE") || attachType.equalsIgnoreCase("IMAGE"))
            {
                File cpFile = null;
                // A non-empty INLINE_DIRECTORY_PATH replaces the directory for IMAGE entries only,
                // including those added for inline images in the body.
                if ((!mailProps.optString("INLINE_DIRECTORY_PATH").equals("")) && (attachType.equalsIgnoreCase("IMAGE")))
                {
                    cpFile = new File(mailProps.getString("INLINE_DIRECTORY_PATH"));
                }
                else
                {
                    cpFile = new File(dir);
                }
                File[] fList = cpFile.listFiles();
                for (File file : (fList != null ? fList : new File[0]))
                {
                    String attachName = file.getName();
                    if (attachName.equalsIgnoreCase(serverFileName))
                    {
                        if (fileObj.has("CLIENT_FILE_NAME") && (fileObj.get("CLIENT_FILE_NAME") != null) && (!"".equals(fileObj.get("CLIENT_FILE_NAME"))))
                        {
                            attachName = (String) fileObj.get("CLIENT_FILE_NAME");
                        }
                        messageBodyPart = new MimeBodyPart();
                        FileDataSource source = new FileDataSource(file);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        if (!attachType.equalsIgnoreCase("IMAGE"))
                        {
                            messageBodyPart.setFileName(MimeUtility.encodeText(attachName));
                        }
                        else
                        {
                            String subtype = FilenameUtils.getExtension(attachName);
                            messageBodyPart.addHeader("Content-Disposition", "inline;filename=" + attachName);
                            messageBodyPart.addHeader("Content-Type", "image/" + subtype);
                            messageBodyPart.addHeader("Content-ID", "<" + serverFileName + ">");
                        }
                        multipart.addBodyPart(messageBodyPart);
                    }
                }
            }
            else if (attachType.equalsIgnoreCase("ZIP"))
            {
                messageBodyPart = new MimeBodyPart();
                FileDataSource source = new FileDataSource(dir);
                messageBodyPart.setDataHandler(new DataHandler(source));
                // The archive name comes from the message-level ATTACHMENT_NAME, whereas sendMails
                // reads it from each entry.
                String attachmentName = mailProps.has("ATTACHMENT_NAME") ? mailProps.getString("ATTACHMENT_NAME") + ".ZIP" : "REPORTS.ZIP";
                messageBodyPart.setFileName(MimeUtility.encodeText(attachmentName));
                multipart.addBodyPart(messageBodyPart);
            }
        }
    }
    
    /**
     * The worker loop. It connects once and loads the pending count, then repeats: it waits while
     * nothing is pending or the settings are missing, reconnects when a refresh is asked or the
     * session is null, and sends a batch when the server answers a socket probe. While the count
     * stays positive the loop does not wait, so unsent rows are retried right after the next
     * probe. An interrupt of the wait, or any other exception that reaches the catch, ends the
     * thread.
     */
    public void run()
    {
        try
        {
            createConnection();
            queueChecker();
            while (isAlive)
            {
                // The wait returns on a notify from addToQueue, createConnection, updateSession or
                // stopMailer.
                synchronized (sync)
                {
                    // The wait happens only on this pass; when the count is already positive the
                    // worker goes straight on to send.
                    if ((pendingMailsCount == 0) || (serverProps == null))
                    {
                        sync.wait();
                    }
                }
                if ((refreshSession) || (session == null))
                {
                    createConnection();
                }
                // The probe runs before every batch; when it fails it clears the session, and the
                // next pass then calls createConnection.
                if ((checkMailServer()) && (session != null))
                {
                    sendMails();
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
    
    /**
     * Seeds the pending count from the rows already stored in O365MailQueue, so mails left from an
     * earlier run go out without a new addToQueue.
     */
    public void queueChecker()
    {
        synchronized (sync)
        {
            pendingMailsCount = DBUtil.getCount("O365MailQueue", null);
        }
    }
    
    /**
     * Checks reachability by opening and closing a plain TCP socket to SERVER_NAME on PORT; no
     * SMTP exchange takes place. Success sets mailServerAvailable, and any failure, including null
     * settings or a non-numeric PORT, clears it and the session. Example: PORT "587" parses to
     * 587.
     */
    private boolean checkMailServer()
    {
        try
        {
            String mailServer = serverProps.getString("SERVER_NAME");
            Socket soc = new Socket(mailServer, Integer.valueOf(serverProps.getString("PORT")));
            soc.close();
            mailServerAvailable = true;
        }
        catch (Exception exp)
        {
            logger.log(Level.INFO,exp.getMessage(),exp);
            mailServerAvailable = false;
            session = null;
        }
        return mailServerAvailable;
    }
    
    /**
     * Gives JavaMail fixed credentials when the server asks for them; createConnection always
     * passes non-null strings, and a null in either field makes it offer none.
     */
    private static class SMTPAuthenticator extends Authenticator
    {
        private String userName = null;
        private String password = null;
        
        public SMTPAuthenticator(String userName, String password)
        {
            this.userName = userName;
            this.password = password;
        }
        
        public PasswordAuthentication getPasswordAuthentication()
        {
            if ((this.userName == null) || (this.password == null))
            {
                return null;
            }
            return new PasswordAuthentication(this.userName, this.password);
        }
    }
}
