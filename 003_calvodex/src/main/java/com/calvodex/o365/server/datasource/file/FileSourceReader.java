package com.calvodex.o365.server.datasource.file;

import com.calvodex.o365.server.datasource.file.csv.CSVProcessor;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Row by row reader of a CSV file data source, giving the values of the permitted headers only:
 * the mandatory headers (MANDATORY_HEADERS) and those optional headers (OPTIONAL_HEADERS) that the
 * file has, both compared ignoring case.
 */
public class FileSourceReader implements AutoCloseable {

    private final CSVProcessor reader;

    private final Set<String> permittedHeaders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Opens the file FILE_URL of the configuration; with NEW_DATA_ONLY the LAST_READ_LINES rows
     * read before are skipped.
     */
    public FileSourceReader(JSONObject props) throws Exception {
        reader = new CSVProcessor(props.getString("FILE_URL"));
        try {
            if (props.optString("MANDATORY_HEADERS", null) != null) {
                permittedHeaders.addAll(Arrays.asList(props.getString("MANDATORY_HEADERS").split(",")));
            }
            Set<String> optionalSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            if (props.optString("OPTIONAL_HEADERS", null) != null) {
                optionalSet.addAll(Arrays.asList(props.getString("OPTIONAL_HEADERS").split(",")));
            }
            for (String header : reader.getHeaders()) {
                if (optionalSet.contains(header)) {
                    permittedHeaders.add(header);
                }
            }
            if (props.optBoolean("NEW_DATA_ONLY") && props.has("LAST_READ_LINES")) {
                reader.skipLines(props.getInt("LAST_READ_LINES"));
            }
        } catch (Exception e) {
            reader.releaseResources();
            throw e;
        }
    }

    /**
     * The headers whose values the rows hold.
     */
    public Set<String> getPermittedParams() {
        return Collections.unmodifiableSet(permittedHeaders);
    }

    public boolean hasNext() {
        return reader.hasNext();
    }

    /**
     * The next row: permitted header to value, without the headers whose value is empty.
     */
    public Map<String, Object> next() {
        return reader.getNextRow(permittedHeaders);
    }

    public int getReadLines() {
        return reader.getReadLines();
    }

    @Override
    public void close() {
        reader.releaseResources();
    }
}
