/*
 * Struts request handlers behind the Hyper-V restore screens: creating restores, listing them,
 * checking VM name and disk-restore conflicts, reading stored host credentials, mounting and
 * dismounting backups, running file-level restores (FLR), browsing remote folders and reading a
 * backed-up VM's name and IP. Each handler parses a JSON request parameter, hands the values to
 * server-side helpers such as HVRestoreServer, VirtualRestoreServerUtil and FileBrowserHandler,
 * and prints their JSON result to the response. The handlers share no fields; the session's
 * LOGIN_NAME is the only cross-request value read. Exceptions are caught and logged inside each
 * handler. After an exception the handler writes nothing further to the response.
 */
package com.calvodex.rmp.virtual.restore;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.filebrowser.FileBrowserHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ErrorCode;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.virtual.VirtualMachineUtil;
import com.calvodex.rmp.virtual.flowhandler.vm.HyperVFLRThread;
import com.calvodex.rmp.virtual.flowhandler.vm.RevertUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts DispatchAction picks the public method through the request parameter named in the action
 * mapping. Every handler writes its own JSON and returns null, so Struts performs no forward.
 */
public class HVRestoreClient extends DispatchAction
{

    /**
     * Method to created hyper-v restore
     * 
     * @param   mapping
     * @param   form
     * @param   request
     * @param   response
     * @return  null
     */
    public ActionForward createRestore( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
    {
        LogWriter.virtual.info( "API called: HVRestoreClient.createRestore()" );
        HttpSession session = request.getSession();
        // The session login name is passed on as the initiator of the restore. It is null when the
        // session holds no such attribute.
        String initiator = ( String ) session.getAttribute( "LOGIN_NAME" );
        try
        {
            // "req" carries URL-encoded JSON. If the parameter is missing, decode throws, the
            // catch below takes over, and no reply is written.
            JSONObject inputJSONObject = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
            response.setContentType( "application/json;charset=utf-8" );
            PrintWriter out = response.getWriter();
            String resLabel = ( String ) inputJSONObject.get( "resLabel" );
            // The label is checked before any other field is read. An invalid name gets a reply
            // with errorCode and errorMsg, and no restore is created.
            if( !VirtualMachineUtil.checkName( resLabel ) )
            {
                JSONObject retval = new JSONObject();
                retval.put( "errorCode", ErrorCode.RESTORE_NAME_CONTAINS_SPECIAL_CHARECTERS.getId() );
                retval.put( "errorMsg", ErrorCode.RESTORE_NAME_CONTAINS_SPECIAL_CHARECTERS.getMsg() );
                out.println( retval.toString() );
                return null;
            }
            // These casts require resType as a JSON integer and isSameHost as a JSON boolean. A
            // quoted value throws ClassCastException into the catch. resHostId goes through
            // toString, so a number or a numeric string both parse.
            Integer resType = ( Integer ) inputJSONObject.get( "resType" );
            Boolean isSameHost = ( Boolean ) inputJSONObject.get( "isSameHost" );
            Long resHostId = Long.parseLong( inputJSONObject.get( "resHostId" ).toString() );

            JSONArray selVMList = ( JSONArray ) inputJSONObject.get( "selVMList" );
            String vhdPathLocation = URLDecoder.decode( inputJSONObject.get( "vhdPathLocation" ).toString(), "UTF-8" );

            // Optional flag, default false. Parsing via toString accepts a JSON boolean or the
            // string "true" in any case; any other value gives false.
            boolean isDeleteVMForMigration = false;
            if( inputJSONObject.has( "deleteVMForMigration" ) )
            {
                isDeleteVMForMigration = Boolean.parseBoolean( ( inputJSONObject.get( "deleteVMForMigration" ) ).toString() );
            }
            // getBoolean throws when powerstatus is absent. The server's status JSON is sent back
            // unchanged.
            JSONObject status = HVRestoreServer.createRestore( resLabel, resType, isSameHost, resHostId, selVMList, inputJSONObject.getBoolean( "powerstatus" ), vhdPathLocation, initiator,
                isDeleteVMForMigration );
            out.println( status.toString() );
        }
        catch( Exception e )
        {
            LogWriter.virtual.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( e ) );
        }
        return null;
    }

    /**
     * Method to get all Restore details
     * 
     * @param   mapping
     * @param   form
     * @param   request
     * @param   response
     * @return  null
     */
    public ActionForward getAllRestoreDetails( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            JSONObject inputJSONObject = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "UTF-8" ) );
            response.setContentType( "application/json;charset=utf-8" );
            PrintWriter out = response.getWriter();

            // Paging values go through toString, so both numbers and numeric strings are accepted;
            // anything else throws NumberFormatException.
            int rangeStart = Integer.parseInt( ( inputJSONObject.get( "rangestart" ).toString() ) );
            int limit = Integer.parseInt( ( inputJSONObject.get( "limit" ).toString() ) );
            // Filters the listing on the RMPVMRestore.VIRTUAL_ENVIRONMENT column against the value
            // 2. The trailing argument selects the comparison operator.
            Criteria virtualCriteria = new Criteria( Column.getColumn( "RMPVMRestore", "VIRTUAL_ENVIRONMENT" ), new Integer( 2 ), 0 );
            JSONObject restoreDetail = VirtualRestoreServerUtil.getAllRestoreDetails( rangeStart, limit, null, virtualCriteria );
            out.println( restoreDetail.toString() );
        }
        catch( Exception e )
        {
            LogWriter.virtual.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( e ) );
        }
        return null;
    }

    /**
     * Method to check VM Name available
     * 
     * @param   mapping
     * @param   form
     * @param   request
     * @param   response
     * @return  null
     */
    public ActionForward checkVMName( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
    {
        LogWriter.virtual.info( "API called: HVRestoreClient.checkVMName()" );
        try
        {
            // Unlike the other handlers, this one reads its JSON from the "query" parameter, not
            // "req".
            JSONObject inputJSONObject = new JSONObject( URLDecoder.decode( request.getParameter( "query" ), "utf-8" ) );
            response.setContentType( "application/json;charset=utf-8" );
            PrintWriter out = response.getWriter();
            Long desHostId = Long.parseLong( inputJSONObject.get( "desHostId" ).toString() );
            // resType is parsed from text here, so "2" and 2 both select the disk-restore branch
            // below.
            int resType = Integer.parseInt( inputJSONObject.get( "resType" ).toString() );
            boolean deleteVMForMigration = false;

            ArrayList<String> selVMs = new ArrayList<String>();
            ArrayList<Long> selVMsIds = new ArrayList<Long>();
            JSONArray jArray = ( JSONArray ) inputJSONObject.get( "selVMs" );
            if( jArray != null )
            {
                // Each selVMs element must contain nameOfVm and vmId. vmId may be a number or a
                // numeric string. Names and ids are collected in matching order.
                for( int i = 0; i < jArray.length(); i++ )
                {
                    selVMs.add( URLDecoder.decode( GeneralUtil.replaceChar( jArray.getJSONObject( i ), "nameOfVm" ), "UTF-8" ) );
                    selVMsIds.add( Long.parseLong( jArray.getJSONObject( i ).get( "vmId" ).toString() ) );
                }
            }
            JSONObject retval;
            // resType 2 only asks whether disk restore is supported for the selected VM ids. Every
            // other type runs a conflict check against the destination host. For example, resType
            // 1 with deleteVMForMigration "true" calls checkConflict(desHostId, ids, 1, true).
            if( resType == 2 )
            {
                retval = HVRestoreServer.checkDiskRestoreSupport( selVMsIds );
            }
            else
            {
                if( inputJSONObject.has( "deleteVMForMigration" ) )
                {
                    deleteVMForMigration = Boolean.parseBoolean( ( inputJSONObject.get( "deleteVMForMigration" ) ).toString() );
                }
                retval = HVRestoreServer.checkConflict( desHostId, selVMsIds, resType, deleteVMForMigration );
            }
            out.println( retval.toString() );
        }
        catch( Exception e )
        {
            LogWriter.virtual.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( e ) );
        }

        return null;
    }

    public ActionForward checkDBForUsername( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp )
    {
        // Reports whether a username is stored for the Hyper-V host named in desHostName, along
        // with the stored account details.
        LogWriter.virtual.info( "API called: HVRestoreClient.checkDBForUsername()" );
        JSONObject status = new JSONObject();
        try
        {
            JSONObject inputJSONObject = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
            resp.setContentType( "application/json;charset=utf-8" );
            PrintWriter out = resp.getWriter();

            String desHostName = ( String ) inputJSONObject.get( "desHostName" );
            Properties credentials = VirtualMachineUtil.getHVCredentials( desHostName );
            String userName = ( String ) credentials.get( "USERNAME" );
            // A null username or the "-" placeholder counts as not stored. In that case the
            // Properties object is put into the reply exactly as it was returned.
            if( userName == null || "-".equals( userName ) )
            {
                status.put( "isPresent", false );
                status.put( "credentials", credentials );
            }
            else
            {
                String domainName = ( String ) credentials.get( "DOMAINNAME" );
                status.put( "isPresent", true );
                JSONObject jsonCredentials = new JSONObject();
                jsonCredentials.put( "USERNAME", userName );
                jsonCredentials.put( "DOMAINNAME", domainName );
                // When a username is stored, only username and domain are copied, and PASSWORD is
                // always sent as an empty string, so the stored password never appears in this
                // reply.
                jsonCredentials.put( "PASSWORD", "" );
                status.put( "credentials", jsonCredentials );
            }
            out.println( status.toString() );
        }
        catch( Exception e )
        {
            LogWriter.virtual.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( e ) );
        }
        return null;
    }

    /**
     * Method to mount HyperV backup
     * 
     * @param   mapping
     * @param   form
     * @param   request
     * @param   resp
     * @return  null
     */
    public ActionForward mountBackup( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp )
    {
        LogWriter.virtual.info( "API called: HVRestoreClient.mountBackup()" );
        try
        {
            // This empty object is replaced by the server's result a few lines below.
            JSONObject response = new JSONObject();
            // This handler parses "req" without URL-decoding it, so the client must send plain
            // JSON. getLong throws on a missing or non-numeric backupVMId.
            JSONObject inputJSONObject = new JSONObject( request.getParameter( "req" ) );
            long backupVMId = inputJSONObject.getLong( "backupVMId" );
            response = HVRestoreServer.mountBackup( backupVMId );
            resp.setContentType( "application/json;charset=utf-8" );
            resp.getWriter().print( response.toString() );
        }
        catch( Exception e )
        {
            // Failures are printed to standard error and logged. No reply body is written in that
            // case.
            e.printStackTrace();
            LogWriter.virtual.severe( "Exception in HVRestoreClient.mountBackup()" + e );
        }
        return null;
    }

    /**
     * Method to dis-mount HyperV backup
     * 
     * @param   mapping
     * @param   form
     * @param   request
     * @param   resp
     * @return  null
     */
    public ActionForward disMountBackup( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp )
    {
        LogWriter.virtual.info( "API called: HVRestoreClient.disMountBackup()" );
        try
        {
            JSONObject response = new JSONObject();
            // Same plain, undecoded "req" format as mountBackup.
            JSONObject inputJSONObject = new JSONObject( request.getParameter( "req" ) );
            long backupVMId = inputJSONObject.getLong( "backupVMId" );
            JSONArray disMountReply = HVRestoreServer.disMountBackup( backupVMId );
            // The server's array is wrapped under disMountReply so the client always receives a
            // JSON object.
            response.put( "disMountReply", disMountReply );
            resp.setContentType( "application/json;charset=utf-8" );
            resp.getWriter().print( response.toString() );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            LogWriter.virtual.severe( "Exception in HVRestoreClient.disMountBackup()" + e );
        }
        return null;
    }

    /**
     * Method to initiate FLR
     * 
     * @param   mapping
     * @param   form
     * @param   request
     * @param   resp
     * @return  null
     */
    public ActionForward initiateFlr( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp )
    {
        LogWriter.virtual.info( "API called: HVRestoreClient.initiateFlr()" );
        try
        {
            HttpSession session = request.getSession();
            String initiator = ( String ) session.getAttribute( "LOGIN_NAME" );
            JSONObject response = new JSONObject();
            JSONObject inputJSONObject = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
            String restoreLabel = URLDecoder.decode( GeneralUtil.replaceChar( inputJSONObject, "resLabel" ), "UTF-8" );
            if( !VirtualMachineUtil.checkName( restoreLabel ) )
            {
                response.put( "errorCode", ErrorCode.RESTORE_NAME_CONTAINS_SPECIAL_CHARECTERS.getId() );
                response.put( "errorMsg", ErrorCode.RESTORE_NAME_CONTAINS_SPECIAL_CHARECTERS.getMsg() );
                resp.getWriter().print( response.toString() );
                return null;
            }
            // backupVMIdFlr and type are required. getLong and getInt throw when either one is
            // absent.
            Long backupVMIdFlr = inputJSONObject.getLong( "backupVMIdFlr" );
            int flrRestoreType = inputJSONObject.getInt( "type" );
            String copyToPath = "";
            if( inputJSONObject.has( "copyToPath" ) )
            {
                // The top-level copyToPath always ends with a backslash. For example, "D:\Restore"
                // becomes "D:\Restore\".
                copyToPath = URLDecoder.decode( GeneralUtil.replaceChar( inputJSONObject, "copyToPath" ), "UTF-8" );
                if( !copyToPath.endsWith( "\\" ) )
                {
                    copyToPath += "\\";
                }
            }
            // listOfFiles arrives as a string holding a JSON array. It is decoded first and then
            // parsed.
            JSONArray listOfFiles = new JSONArray( URLDecoder.decode( GeneralUtil.replaceChar( inputJSONObject, "listOfFiles" ), "UTF-8" ) );

            JSONObject guestCredentials = new JSONObject();
            String guestUserName = null;
            String guestPassword = null;
            String ipAddress = "";
            boolean isLocal = false;

            // For any type other than 2, guestCredentials must hold username and password, while
            // ipAddress is optional. isLocal becomes true, so the share connect and disconnect
            // calls below are skipped.
            if( flrRestoreType != 2 )
            {
                if( inputJSONObject.getJSONObject( "guestCredentials" ).has( "ipAddress" ) )
                {
                    ipAddress = URLDecoder.decode( GeneralUtil.replaceChar( inputJSONObject.getJSONObject( "guestCredentials" ), "ipAddress" ), "UTF-8" );
                }
                else
                {
                    LogWriter.virtual.info( "vm IP not present" );
                }
                guestUserName = URLDecoder.decode( inputJSONObject.getJSONObject( "guestCredentials" ).get( "username" ).toString(), "UTF-8" );
                guestPassword = URLDecoder.decode( inputJSONObject.getJSONObject( "guestCredentials" ).get( "password" ).toString(), "UTF-8" );
                guestCredentials.put( "username", guestUserName );
                guestCredentials.put( "password", guestPassword );
                isLocal = true;
            }
            else
            {
                // Type 2 copies to a target path. A path inside guestCredentials replaces the
                // top-level copyToPath.
                String copyToIpAddress = "";
                boolean isIpPresent = false;
                if( inputJSONObject.getJSONObject( "guestCredentials" ).has( "ipAddress" ) )
                {
                    isIpPresent = true;
                    copyToIpAddress = URLDecoder.decode( GeneralUtil.replaceChar( inputJSONObject.getJSONObject( "guestCredentials" ), "ipAddress" ), "UTF-8" );
                }
                if( inputJSONObject.getJSONObject( "guestCredentials" ).has( "path" ) )
                {
                    copyToPath = URLDecoder.decode( inputJSONObject.getJSONObject( "guestCredentials" ).get( "path" ).toString(), "UTF-8" );
                }
                if( inputJSONObject.getJSONObject( "guestCredentials" ).has( "isLocal" ) )
                {
                    // Only the presence of the isLocal key matters; its value is never read.
                    isLocal = true;
                }

                // When an IP is given, the path becomes an administrative UNC share. For example,
                // IP value A with path "D:\Backup" becomes "D$\Backup", then "\\A\D$\Backup", then
                // "\\A\D$\Backup\" after the trailing-backslash step.
                if( isIpPresent )
                {
                    copyToPath = copyToPath.replace( ":", "$" );
                    copyToPath = "\\\\" + copyToIpAddress + "\\" + copyToPath;
                }
                if( !copyToPath.endsWith( "\\" ) )
                {
                    copyToPath += "\\";
                }
                // Non-local targets need username and password, which are used to connect to the
                // share through the native checkCredentials call. The returned properties are only
                // logged, so a failed connection does not stop the restore.
                if( !isLocal )
                {
                    guestUserName = URLDecoder.decode( inputJSONObject.getJSONObject( "guestCredentials" ).get( "username" ).toString(), "UTF-8" );
                    guestPassword = URLDecoder.decode( inputJSONObject.getJSONObject( "guestCredentials" ).get( "password" ).toString(), "UTF-8" );

                    /* Connect to the copyToPath share */
                    Properties props = com.calvodex.rmp.jni.RMPNativeManager.checkCredentials( copyToPath, guestUserName, guestPassword, "connect" );
                    LogWriter.virtual.severe( "flr Cpp out : " + props.toString() );
                    // Only a "Success" property equal to "1219" is logged as a success. Any other
                    // result, including a missing key, is logged as a failure.
                    if( props.get( "Success" ) != null && props.get( "Success" ).toString().equals( "1219" ) )
                    {
                        LogWriter.virtual.info( "Connection success" );
                    }
                    else
                    {
                        LogWriter.virtual.info( "Connection failure" );
                    }
                }
                else
                {
                    LogWriter.virtual.info( "isLocal copyToPath : " + copyToPath );
                }
            }

            try
            {
                // createFLR records the restore entry. Its literal arguments are passed unchanged.
                JSONObject createFLR = VirtualRestoreServerUtil.createFLR( backupVMIdFlr, restoreLabel, 5, true, new Long( flrRestoreType ), listOfFiles, true, initiator, copyToPath, 2 );
                Long restoreId = 0L;
                // If createFLR returns no isSuccess key, restoreId stays 0 and the FLR thread
                // still runs with that id.
                if( createFLR.has( "isSuccess" ) )
                {
                    restoreId = Long.parseLong( ( createFLR.get( "restoreId" ) ).toString() );
                }
                boolean isSuccess = false;
                LogWriter.virtual.info( "FLR using copytopath : " + copyToPath );
                HyperVFLRThread hypervFLRThread = new HyperVFLRThread( backupVMIdFlr, restoreId, flrRestoreType, ipAddress, guestUserName, guestPassword, listOfFiles, copyToPath );
                // Calling run() directly runs the restore work on this request thread, so the
                // handler finishes only after that work returns.
                hypervFLRThread.run();
                LogWriter.virtual.info( "FLR using copytopath isSuccess : " + isSuccess );
            }
            finally
            {
                // The finally block disconnects the share for non-local targets even if createFLR
                // or the thread throws. It uses the same path and credentials as the connect call.
                if( !isLocal )
                {
                    Properties props = com.calvodex.rmp.jni.RMPNativeManager.checkCredentials( copyToPath, guestUserName, guestPassword, "disconnect" );
                    LogWriter.virtual.severe( "flr disconnect Cpp out : " + props.toString() );
                }
            }
        }
        catch( Exception e )
        {
            LogWriter.virtual.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( e ) );
            LogWriter.virtual.severe( "Exception in HVRestoreClient.initiateFlr()" + e );
        }
        return null;
    }

    public ActionForward getDirectoryFolders( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp )
    {

        try
        {
            // Lists folders on deviceName through FileBrowserHandler, using admin credentials
            // taken from the request.
            JSONObject inputJSONObject = new JSONObject( URLDecoder.decode( request.getParameter( "req" ), "utf-8" ) );
            resp.setContentType( "application/json;charset=utf-8" );
            PrintWriter out = resp.getWriter();
            String username = URLDecoder.decode( inputJSONObject.get( "adminUserName" ).toString(), "UTF-8" );
            String adminPassword = URLDecoder.decode( inputJSONObject.get( "adminPassword" ).toString(), "UTF-8" );
            String deviceName = URLDecoder.decode( inputJSONObject.get( "deviceName" ).toString(), "UTF-8" );
            String urlToSearch = URLDecoder.decode( inputJSONObject.get( "urlToSearch" ).toString(), "UTF-8" );
            // needFile must be a JSON boolean; a quoted value fails the cast.
            Boolean needFile = ( Boolean ) inputJSONObject.get( "needFile" );
            JSONObject status = FileBrowserHandler.getFolders( deviceName, urlToSearch, needFile, username, adminPassword );
            // The listing is post-processed only when it succeeded and access was not denied.
            // getBoolean throws if either flag is missing.
            if( status.getBoolean( "accessDenied" ) == false && status.getBoolean( "isSuccess" ) == true )
            {
                // An empty urlToSearch means the device root.
                boolean isRootLevel = urlToSearch.isEmpty();

                JSONArray filesArr = ( JSONArray ) status.get( "filesInFolder" );
                JSONArray newJson = new JSONArray();
                if( isRootLevel )
                {
                    /* At root level keep only drive shares such as "C$/" */
                    for( int i = 0; i < filesArr.length(); i++ )
                    {
                        JSONObject eachObj = filesArr.getJSONObject( i );
                        String folderName = eachObj.getString( "folderName" );
                        // Kept names must be exactly three characters long and end in "$/". For
                        // example, "ADMIN$/" (seven characters) and "Users/" are dropped.
                        if( folderName.length() == 3 && folderName.endsWith( "$/" ) )
                        {
                            newJson.put( eachObj );
                        }
                    }
                    // Only the root-level reply has its filesInFolder replaced. Deeper listings
                    // pass through untouched.
                    status.put( "filesInFolder", newJson );
                }
            }
            out.println( status.toString() );
        }
        catch( Exception e )
        {
            LogWriter.virtual.severe( "Exception Stack Trace : " + LogWriter.getStackTrace( e ) );
        }
        return null;
    }

    /**
     * Method to get VM and Guest Info for a HyperV backup
     * 
     * @param   mapping
     * @param   form
     * @param   request
     * @param   resp
     * @return  null
     */
    public ActionForward getVMGuestInfo( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse resp )
    {
        LogWriter.virtual.info( "API called: HVRestoreClient.getVMGuestInfo()" );
        try
        {
            JSONObject response = new JSONObject();
            JSONObject vmGuestInfo = new JSONObject();
            // Like mountBackup, "req" is parsed as plain JSON without URL-decoding.
            JSONObject inputJSONObject = new JSONObject( request.getParameter( "req" ) );
            long backupVMId = inputJSONObject.getLong( "backupVMId" );
            // The backed-up details resolve the live VM id. If VM_ID is missing, toString throws a
            // NullPointerException, which the catch handles.
            Hashtable vmBackedUpDetails = RevertUtil.getBackedUpDetails( backupVMId );
            LogWriter.virtual.info( "going to get vmID" );
            long vmID = Long.parseLong( vmBackedUpDetails.get( "VM_ID" ).toString() );
            // The VM name and IP are both looked up by that VM id and returned together under
            // vmGuestInfo.
            vmGuestInfo.put( "vmName", VirtualRestoreServerUtil.getVMName( Long.valueOf( vmID ) ).toString() );
            LogWriter.virtual.info( "going to call getVMIPAddress() with vmID->" + vmID );
            vmGuestInfo.put( "ipAddress", HVRestoreServer.getVMIPAddress( Long.valueOf( vmID ) ) );
            response.put( "vmGuestInfo", vmGuestInfo );
            resp.setContentType( "application/json;charset=utf-8" );
            resp.getWriter().print( response.toString() );
        }
        catch( Exception e )
        {
            // On failure, the stack trace goes to standard error, the exception is logged, and no
            // reply is written.
            e.printStackTrace();
            LogWriter.virtual.severe( "Exception in HVRestoreClient.mountBackup()" + e );
        }
        return null;
    }
}
