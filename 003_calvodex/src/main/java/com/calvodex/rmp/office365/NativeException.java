/*
 * Exception for failed native calls that carries two texts: a technical description built from
 * file, method and API names, and a message meant for display. The three constructors differ in
 * how the display text is made. Only the constructor taking an error code runs
 * constructUserFriendlyErrorMsg, which maps known codes and message fragments to AccountStatus
 * messages.
 */
package com.calvodex.rmp.office365;

import com.calvodex.rmp.office365.configuration.AccountStatus;

public class NativeException extends Exception
{
    String exceptionDescription;
    String userFriendlyErrorMsg;
    /**
     * The ordinals of this enum are the integer codes compared in constructUserFriendlyErrorMsg,
     * so reordering the constants changes which code means what.
     */
    public enum PSErrorCodes{ERROR_GETTING_ORGANIZATION_DETAILS,ERROR_GRANTING_IMPERSONATION,ERROR_ENUMERATING_MAILBOXES, ERROR_ENABLING_ORGANIZATION_CUSTOMIZATION}
    
    /**
     * The code check runs first, then the message fragments in order, and the first match wins; an
     * unmatched message is returned unchanged. errorMsg must be non-null unless errorCode equals
     * the ERROR_ENABLING_ORGANIZATION_CUSTOMIZATION ordinal, which is 3.
     */
    public String constructUserFriendlyErrorMsg(int errorCode,String errorMsg){
        if(errorCode == PSErrorCodes.ERROR_ENABLING_ORGANIZATION_CUSTOMIZATION.ordinal()){
            return AccountStatus.ENABLE_ORGANIZATION_CUSTOMIZATION.getMsg();
        }else if(errorMsg.contains("We can't sign you in with this credential because your domain isn't available")){
            // The four network hints are joined inside an HTML ordered list, so this message is
            // markup and not plain text.
            return "<ol class='rmp-pl-20'>"+ AccountStatus.POWERSHELL_NETWORK_ERROR_1.getMsg()+AccountStatus.POWERSHELL_NETWORK_ERROR_2.getMsg()+AccountStatus.POWERSHELL_NETWORK_ERROR_3.getMsg()
                    +AccountStatus.POWERSHELL_NETWORK_ERROR_4.getMsg()+"</ol>";
        }else if(errorMsg.contains("Access is denied")||errorMsg.contains("InvalidCreds")||errorMsg.contains("The user name or password is incorrect")){
            return AccountStatus.AUTHENTICATION_FAILED.getMsg();
        }else if(errorMsg.contains("NoPrivileges")||errorMsg.contains("is not recognized as the name of a cmdlet, function, script file, or operable program")){
            return AccountStatus.NO_ADMIN_PRIVILEGE.getMsg();
        }
        else if(errorMsg.contains("Failed to resolve tenant name from SMTP address")){
            return "Please choose the correct Azure environment.";
        }
        return errorMsg;
    }
    
    public String getUserFriendlyErrorMsg(){
        return this.userFriendlyErrorMsg;
    }
    /**
     * The display text is the raw errorMessage, while the exception message adds the file, method,
     * API name and error code.
     */
    NativeException(String fileName, String methodName, String apiName, String errorCode, String errorMessage,String displayMessage)
    {
        super(fileName + ":" + methodName + "()::" + apiName + " failed : Error Code = " + errorCode + ", Message = " + errorMessage);
        this.exceptionDescription = fileName + ":" + methodName + "()::" + apiName + " failed : Error Code = " + errorCode + ", Message = " + errorMessage;
        this.userFriendlyErrorMsg = errorMessage;
    }

    NativeException(String fileName, String methodName, String displayMessage)
    {
        super(fileName + ":" + methodName + "()::" + displayMessage);
        this.exceptionDescription = fileName + ":" + methodName + "()::" + displayMessage;
        this.userFriendlyErrorMsg = displayMessage;
    }
    
    /**
     * The display text goes through constructUserFriendlyErrorMsg, while getMessage keeps the raw
     * errorMessage.
     */
    NativeException(String errorMessage,int errorCode){
        super(errorMessage);
        this.exceptionDescription=errorMessage;
        this.userFriendlyErrorMsg = this.constructUserFriendlyErrorMsg(errorCode, errorMessage);
    }
}
