/*
 * Loads a one-machine inventory for localhost whose host reports hardware version vmx-15, then
 * asks VMOperations for the version of a known and of an unknown instance UUID.
 */
package com.calvodex.rmp.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import com.vmware.vim25.VimService;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The VM backup checks the hardware version ("vmx-NN") of the machine it backs up, read from the vCenter stand-in on localhost. */
class VMOperationsTest {

    @Test
    void getVMVersionAnswersTheHardwareVersionOrVmNotFound() throws Exception {
        ProgramRunning.start();
        Path inventory = Files.createTempFile("vcenter", ".json");
        Files.writeString(inventory, "{\"datacenters\":[{\"name\":\"dc23\",\"hosts\":[{\"name\":\"esx23\",\"hardwareVersion\":\"vmx-15\","
                + "\"vms\":[{\"name\":\"app23\",\"instanceUuid\":\"u23-app\"}]}]}]}");
        VimService.loadInventory("localhost", inventory.toFile());
        VMOperations vm = new VMOperations(new URL("https://localhost:" + System.getProperty("vim.https.port") + "/sdk"), "u22", "right");
        // The machine declares no version of its own, so vmx-15 comes from the host's
        // hardwareVersion in the inventory.
        assertEquals("vmx-15", vm.getVMVersion("u23-app"));
        // An unknown UUID is answered with the string VM_NOT_FOUND, not with an exception.
        assertEquals("VM_NOT_FOUND", vm.getVMVersion("u23-none"));
    }
}
