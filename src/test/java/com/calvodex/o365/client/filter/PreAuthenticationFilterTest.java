/*
 * Starts the server and checks that the writebcp operation of ChangeDBAPI is refused with 403,
 * with no sign-in made.
 */
package com.calvodex.o365.client.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PreAuthenticationFilterTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void refusesTheDatabaseCopyOperation() throws Exception {
        assertEquals(403, ProgramRunning.get("/RestAPI/ChangeDBAPI?operation=writebcp").statusCode());
    }
}
