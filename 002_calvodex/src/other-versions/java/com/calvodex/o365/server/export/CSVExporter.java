/*
 * Writes an export as Excel-format CSV through Apache Commons CSV. onStart builds the header list
 * and opens the printer, onNext prints one record per row, and onComplete closes the output and
 * flags an empty export. With type 1, a serial-number column comes first and headers use attribute
 * names instead of display names.
 */
package com.calvodex.o365.server.export;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

@SuppressWarnings("JpaQueryApiInspection")
public class CSVExporter extends ReportExporter {

    private CSVPrinter csvPrinter;
    private FileWriter fileWriter;
    /**
     * 1 selects the serial-numbered layout; any other value, including the default 0, gives the
     * plain layout.
     */
    public int type;
    /**
     * Rows printed so far; supplies the serial numbers and decides whether the export is empty.
     */
    int rows = 0;
    public CSVExporter(){}
    public CSVExporter(int fileType){
        this.type = fileType;
    }

    @Override
    public void onStart(ExportConfig exporter) throws Exception {
        super.onStart(exporter);
        List<String> headers = new ArrayList();
        // type 1 is the CSVDE layout: serial number column plus attribute names as headers
        if(type==1) {
            headers.add("S.No");
        }
        for(ExportColumn exportColumn: exportColumns){
            headers.add(type==1?exportColumn.getcolumnAttributeName(): exportColumn.columnDisplayName);
        }
        fileWriter = new FileWriter(this.resultfile);
        // The header row comes from the format itself, so onNext prints only data records.
        csvPrinter = new CSVPrinter(fileWriter,CSVFormat.EXCEL.withHeader(headers.toArray( new String[0])));
    }

    @Override
    public void onNext(Object[] values) throws Exception {
        String [] customValues = handleData(values);
        if(type==1) {
            String[] customDEValues = new String[customValues.length+1];
            // Serial numbers start at 1: the first call sees rows 0 and writes "1".
            customDEValues[0]=Integer.toString(rows+1);
            System.arraycopy(customValues,0,customDEValues,1,customValues.length);
            csvPrinter.printRecord(customDEValues);
        } else {
            csvPrinter.printRecord(customValues);
        }
        rows++;
    }

    @Override
    public void onComplete() throws Exception {
        safeClose(fileWriter);
        safeClose(csvPrinter);
        // No records printed means the configuration is flagged empty before the parent's
        // completion step runs.
        if(rows==0){
            exporter.markEmpty();
        }
        super.onComplete();
    }

}
