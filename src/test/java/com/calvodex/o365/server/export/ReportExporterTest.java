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

    private static List<String> export(String type, List<ReportExporter.ExportColumn> columns, String rows) throws Exception {
        long admin = ((Number) ProgramRunning.value("select \"user_id\" from \"aaalogin\" where \"name\" = 'admin'")).longValue();
        Path folder = Files.createTempDirectory("export-test");
        ReportExporter.ExportConfig config = new ReportExporter.ExportConfig("Services", admin)
                .setExportType(type)
                .setFilePath(folder.toString(), "services")
                .setUserId(admin);
        config.setExportColumns(columns);
        config.dataProvider = new ReportExporter.DefaultDataProvider(new JSONArray(rows));
        config.exportFile();
        return Files.readAllLines(Path.of(config.path));
    }

    @Test
    void aRowWithoutAValueGetsADashInItsCell() throws Exception {
        List<ReportExporter.ExportColumn> columns = new ArrayList<>();
        columns.add(new ReportExporter.ExportColumn("SERVICE_NAME", "Service", 0));
        columns.add(new ReportExporter.ExportColumn("HEALTH_STATUS", "Health", 1));
        assertEquals(List.of("Service,Health", "Exchange,Healthy", "Teams,-"),
                export("csv", columns, "[{\"SERVICE_NAME\":\"Exchange\",\"HEALTH_STATUS\":\"Healthy\"},{\"SERVICE_NAME\":\"Teams\"}]"));
    }

    @Test
    void aCsvdeExportHeadsItsColumnsWithTheirAttributeNames() throws Exception {
        List<ReportExporter.ExportColumn> columns = new ArrayList<>();
        columns.add(new ReportExporter.ExportColumn("SERVICE_NAME", "Service", 0, "SERVICE_NAME", "ServiceName"));
        assertEquals(List.of("S.No,ServiceName", "1,Exchange"), export("csvde", columns, "[{\"SERVICE_NAME\":\"Exchange\"}]"));
    }
}
