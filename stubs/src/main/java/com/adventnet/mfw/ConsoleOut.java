// Stand-in for the application framework's ConsoleOut (not served by any registry): prints the
// messages that the standalone tools show to the person running them on standard output.
package com.adventnet.mfw;

public class ConsoleOut {

    private ConsoleOut() {
    }

    public static void println(String message) {
        System.out.println(message);
        System.out.flush();
    }
}
