package com.calvodex.winhost;

/**
 * Stands in for the host product's loader of the PowerShell library: PSNativeHandler's static block calls
 * loadDLL() on the class that the O365IntegrationParams row DLL_LOADER names, and this loads the PowerShell
 * stand-in (libO365PowerShell.so, stubs/src/main/c/O365PowerShell.c) from java.library.path.
 */
public final class PowerShellLoader {

    private PowerShellLoader() {
    }

    public static void loadDLL() {
        System.loadLibrary("O365PowerShell");
    }
}
