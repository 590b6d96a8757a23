package com.calvodex.rmp.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.ProgramRunning;
import com.vmware.vim25.VimService;
import java.net.ServerSocket;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The task engine runs RefreshTask (registered here as task u06-RefreshTask): it refreshes the status of each virtual server and the hosts of the Hyper-V servers. */
class RefreshTaskTest {

    private static final long TASK = 9870002L;
    private static final long SCHEDULE = 9870002L;
    private static final long SERVER = 9870002L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        // Binding port 0 gets a free port from the system; try-with-resources closes the socket
        // again, so the number is left with no listener.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ProgramRunning.sql("insert into \"taskengine_task\" (\"task_id\", \"task_name\", \"class_name\") values (?, 'u06-RefreshTask', ?)",
                TASK, RefreshTask.class.getName());
        // a vSphere server on localhost at a port nobody listens on, still marked Connected
        ProgramRunning.sql("insert into \"rmpvirtualserverdetails\" (\"server_id\", \"server_name\", \"port\", \"virtual_environment\", \"is_deleted\", \"status\", \"username\", \"password\")"
                + " values (?, 'localhost', ?, 1, false, 'Connected', 'u06', 'u06')", SERVER, closedPort);
        // the vCenter stand-in on localhost refuses this password
        VimService.addAccount("localhost", "u22", "right");
        ProgramRunning.sql("insert into \"rmpvirtualserverdetails\" (\"server_id\", \"server_name\", \"port\", \"virtual_environment\", \"is_deleted\", \"status\", \"username\", \"password\")"
                + " values (?, 'localhost', ?, 1, false, 'Connected', 'u22', 'wrong')", SERVER + 1, Integer.parseInt(System.getProperty("vim.https.port")));
        // a standalone Hyper-V host (host type 2) with its host row
        ProgramRunning.sql("insert into \"rmpvirtualserverdetails\" (\"server_id\", \"server_name\", \"port\", \"virtual_environment\", \"host_type\", \"is_deleted\", \"status\", \"username\", \"password\")"
                + " values (?, 'hv2.corp.test', -1, 2, 2, false, 'Connected', 'hv', 'pw')", SERVER + 2);
        // The host row reuses SERVER + 2 as its own id and links to the Hyper-V server row of the
        // same number.
        ProgramRunning.sql("insert into \"rmpvspheredetails\" (\"vsphere_host_id\", \"server_id\", \"host_name\", \"username\", \"password\", \"configurationstatus\", \"is_deleted\", \"virtual_environment\")"
                + " values (?, ?, 'hv2.corp.test', 'hv', 'pw', 1, false, 2)", SERVER + 2, SERVER + 2);
    }

    @AfterAll
    static void clean() throws Exception {
        new Scheduler().removeSchedule(SCHEDULE);
        for (String table : new String[] {"schedule_audit", "periodic", "schedule"}) {
            ProgramRunning.sql("delete from \"" + table + "\" where \"schedule_id\" = ?", SCHEDULE);
        }
        ProgramRunning.sql("delete from \"taskengine_task\" where \"task_id\" = ?", TASK);
        ProgramRunning.sql("delete from \"rmpvspheredetails\" where \"server_id\" = ?", SERVER + 2);
        ProgramRunning.sql("delete from \"rmpvirtualserverdetails\" where \"server_id\" in (?, ?, ?)", SERVER, SERVER + 1, SERVER + 2);
    }

    @Test
    void anUnreachableServerIsMarkedNotReachableARefusedLogInIsNotConnectedAndAStandaloneHostStays() throws Exception {
        // The run itself reports SUCCESS; each server's outcome is found only in its status
        // column.
        assertEquals("SUCCESS", ProgramRunning.runThroughEngine(SCHEDULE, "test-" + SCHEDULE, "u06-RefreshTask"));
        assertEquals("Not Reachable", ProgramRunning.value("select \"status\" from \"rmpvirtualserverdetails\" where \"server_id\" = ?", SERVER));
        // The status column holds the log-in error text word for word.
        assertEquals("Cannot complete login due to an incorrect user name or password.",
                ProgramRunning.value("select \"status\" from \"rmpvirtualserverdetails\" where \"server_id\" = ?", SERVER + 1));
        // The standalone host's row must not be marked deleted by the refresh.
        assertEquals(false, ProgramRunning.value("select \"is_deleted\" from \"rmpvspheredetails\" where \"vsphere_host_id\" = ?", SERVER + 2));
    }


}
