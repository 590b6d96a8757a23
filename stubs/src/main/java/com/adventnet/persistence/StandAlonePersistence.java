// Stand-in for the application framework's StandAlonePersistence (not served by any registry):
// brings the persistence layer up outside the server (for command-line tools) and down again.
// The database runs on its own, so starting checks it answers and stopping closes the pooled
// connections.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;

public class StandAlonePersistence {

    public StandAlonePersistence() {
    }

    public void startServer() throws Exception {
        PersistenceInitializer.loadPersistenceConfigurations();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            if (!c.isValid(10)) {
                throw new SQLException("The database at " + RelationalAPI.getInstance().getDatabaseURL() + " does not answer");
            }
        }
    }

    public void stopDB() throws Exception {
        RelationalAPI.getInstance().closeIdleConnections();
    }
}
