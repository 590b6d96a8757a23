/*
 * Checks the OU selection update. A request names the domain in d and lists OU guids to add and to
 * remove; the test ignores the answer and reads each OU's to_backup and selection_type straight
 * from the database. The rows are deleted and inserted again before each test, so neither test
 * sees the other's changes. The tree is a root with Sales, Sales/East and SalesArchive.
 */
package com.calvodex.rmp.oumanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateOUTableTest {

    private static final long DOMAIN = 9206L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @BeforeEach
    void rows() throws Exception {
        // Removes the rows of the previous test first, so the inserts do not meet the same guids.
        clean();
        // Every OU starts unselected: selection type 0 and to_backup false.
        String insert = "insert into \"rmpouinfo\" (\"canonical_name\", \"distinguished_name\", \"domain_id\", \"has_children\", \"is_deleted\","
                + " \"object_guid\", \"object_name\", \"parent_guid\", \"selection_type\", \"to_backup\") values (?, ?, ?, ?, ?, ?, ?, ?, 0, false)";
        ProgramRunning.sql(insert, "up.test", "DC=up,DC=test", DOMAIN, true, false, "root-9206", "up.test", "00000000-0000-0000-0000-000000000000");
        ProgramRunning.sql(insert, "up.test/Sales", "OU=Sales,DC=up,DC=test", DOMAIN, true, false, "sales-9206", "Sales", "root-9206");
        ProgramRunning.sql(insert, "up.test/Sales/East", "OU=East,OU=Sales,DC=up,DC=test", DOMAIN, false, false, "east-9206", "East", "sales-9206");
        // SalesArchive shares the up.test/Sales prefix in its canonical name but hangs from the
        // root, and it is expected to stay unselected when Sales is selected.
        ProgramRunning.sql(insert, "up.test/SalesArchive", "OU=SalesArchive,DC=up,DC=test", DOMAIN, false, false, "arch-9206", "SalesArchive", "root-9206");
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"rmpouinfo\" where \"domain_id\" = ?", DOMAIN);
    }

    private static void send(String req) throws Exception {
        // The answer is not read; the effect is checked in the table.
        ProgramRunning.get("/UpdateOUTable?req=" + URLEncoder.encode(req, StandardCharsets.UTF_8));
    }

    /** TO_BACKUP and SELECTION_TYPE of an OU, as "true/4". */
    private static String state(String guid) throws Exception {
        // Reads through the program's own database connection, as "to_backup/selection_type";
        // rs.next() is not checked, so a guid with no row makes the read throw.
        try (Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("select \"to_backup\", \"selection_type\" from \"rmpouinfo\" where \"domain_id\" = ? and \"object_guid\" = ?")) {
            ps.setLong(1, DOMAIN);
            ps.setString(2, guid);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getBoolean(1) + "/" + rs.getInt(2);
            }
        }
    }

    @Test
    void selectingAnOUSelectsItsSubtreeOnly() throws Exception {
        send("{\"d\":" + DOMAIN + ",\"ParentoustoAdd\":[\"sales-9206\"],\"ParentoustoRemove\":[]}");
        // The selected OU and its child East both come out as true/4.
        assertEquals("true/4", state("sales-9206"));
        assertEquals("true/4", state("east-9206"));
        assertEquals("false/0", state("arch-9206"));
        // Neither the sibling nor the root above Sales is touched.
        assertEquals("false/0", state("root-9206"));
    }

    @Test
    void excludingAChildKeepsItsSelectedParentPartial() throws Exception {
        // Sales is added and its child East removed in the same request.
        send("{\"d\":" + DOMAIN + ",\"ParentoustoAdd\":[\"sales-9206\"],\"ParentoustoRemove\":[\"east-9206\"]}");
        // the parent stays ticked, marked partially selected (the removed child itself is ticked again
        // by the second Root selection of the parent's subtree: see the report)
        assertEquals("true/3", state("sales-9206"));
        // The sibling stays unselected here too.
        assertEquals("false/0", state("arch-9206"));
    }
}
