// Stand-in for the application framework's password-change error (not served by any registry): thrown by
// AuthUtil.changePassword when the old password is wrong or the new one is refused; rmp.common.LoginAction
// recognises it by this class name and shows its message.
package com.adventnet.authentication;

public class PasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordException(String message) {
        super(message);
    }
}
