// Stand-in for the application framework's licence-file library (com.adventnet.tools.prevalent, not served by any
// registry): its console printer.
package com.adventnet.tools.prevalent;

public final class ConsoleOut {

    private ConsoleOut() {
    }

    public static void println(String message) {
        System.out.println(message);
        System.out.flush();
    }
}
