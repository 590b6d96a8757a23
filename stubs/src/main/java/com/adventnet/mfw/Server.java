// Stand-in for the application framework's Server (not served by any registry): the server object
// that the restore tool creates. The tool calls restoreDB only through reflection and treats a
// missing method as a failed restore; no backup format is defined here, so none is provided.
package com.adventnet.mfw;

public class Server {

    public Server() {
    }
}
