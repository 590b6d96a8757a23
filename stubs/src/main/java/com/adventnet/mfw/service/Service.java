// Stand-in for the application framework's Service (not served by any registry): the life cycle of
// a module's service that the host creates and starts after the database and the web container
// are up, and stops and destroys at shutdown.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    /**
     * Called once before start, with the service's configuration rows (may be empty).
     */
    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
