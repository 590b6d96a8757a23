package com.calvodex.o365.server.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Writing an export file from rows that the caller hands over as JSON. */
class ReportExporterTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aRowWithoutAValueGetsADashInItsCell() throws Exception {
        long admin = ((Number) ProgramRunning.value("select \"user_id\" from \"aaalogin\" where \"name\" = 'admin'")).longValue();
        Path folder = Files.createTempDirectory("export-test");
        ReportExporter.ExportConfig config = new ReportExporter.ExportConfig("Services", admin)
                .setExportType("csv")
                .setFilePath(folder.toString(), "services")
                .setUserId(admin);
        List<ReportExporter.ExportColumn> columns = new ArrayList<>();
        columns.add(new ReportExporter.ExportColumn("SERVICE_NAME", "Service", 0));
        columns.add(new ReportExporter.ExportColumn("HEALTH_STATUS", "Health", 1));
        config.setExportColumns(columns);
        config.dataProvider = new ReportExporter.DefaultDataProvider(
                new JSONArray("[{\"SERVICE_NAME\":\"Exchange\",\"HEALTH_STATUS\":\"Healthy\"},{\"SERVICE_NAME\":\"Teams\"}]"));
        config.exportFile();
        assertEquals(List.of("Service,Health", "Exchange,Healthy", "Teams,-"), Files.readAllLines(Path.of(config.path)));
    }

    @Test
    void aCsvdeExportHeadsItsColumnsWithTheirAttributeNames() throws Exception {
        long admin = ((Number) ProgramRunning.value("select \"user_id\" from \"aaalogin\" where \"name\" = 'admin'")).longValue();
        Path folder = Files.createTempDirectory("export-test");
        ReportExporter.ExportConfig config = new ReportExporter.ExportConfig("Services", admin)
                .setExportType("csvde")
                .setFilePath(folder.toString(), "services")
                .setUserId(admin);
        List<ReportExporter.ExportColumn> columns = new ArrayList<>();
        columns.add(new ReportExporter.ExportColumn("SERVICE_NAME", "Service", 0, "SERVICE_NAME", "ServiceName"));
        config.setExportColumns(columns);
        config.dataProvider = new ReportExporter.DefaultDataProvider(new JSONArray("[{\"SERVICE_NAME\":\"Exchange\"}]"));
        config.exportFile();
        assertEquals(List.of("S.No,ServiceName", "1,Exchange"), Files.readAllLines(Path.of(config.path)));
    }
}
