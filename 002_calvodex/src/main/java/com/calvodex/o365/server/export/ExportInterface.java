/*
 * Declares two callback contracts: a provider that is started with an export configuration and
 * told of failures, and a handler that turns one column value into text.
 */
package com.calvodex.o365.server.export;

public class ExportInterface {
    public interface DataProvider{
        void onStart(ReportExporter.ExportConfig exporter) throws Exception;
        void onException(Exception e);
    }
    public interface DataHandler{
        String handleValue(String columnAttributeName,String columnAttributeDisplayName,Object value,ReportExporter.ExportConfig exporter);
    }
}
