/*
 * Wraps an Apache Commons CSV parser over a file. The first record is the header, values are
 * trimmed, empty lines are skipped, the text "null" reads as null, and header case is ignored. The
 * constructor builds a case-insensitive map from header name to column index. Callers then skip
 * rows, pull rows restricted to a set of headers, and release the resources. hasNext releases them
 * itself once input runs out. readLines counts the rows consumed by skipLines and getNextRow.
 */
package com.calvodex.o365.server.datasource.file.csv;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.common.PowerShellUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;

public class CSVProcessor {

    private Iterator<CSVRecord> records;
    /**
     * Keys are stored lowercased and looked up case-insensitively. Besides the real headers, the
     * map may hold the alias keys "identity" and "members".
     */
    private Map<String, Integer> headerMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    private CSVParser csvParser;
    private InputStream inputStream;
    private Reader reader;
    private int readLines = 0;

    public CSVProcessor(String path) throws Exception {
        inputStream = new FileInputStream(new File(path));
        // If building the reader or the parser fails, the already opened file stream is closed
        // before the exception is rethrown.
        try {
            reader = PersonalizeHandler.getInputStreamReader(inputStream);
            CSVFormat format = CSVFormat.RFC4180.withFirstRecordAsHeader().withTrim().withIgnoreEmptyLines().withNullString("null").withIgnoreHeaderCase(true);
            csvParser = new CSVParser(reader, format);
        } catch (Exception e) {
            releaseResources();
            throw e;
        }
        Map<String, Integer> map = csvParser.getHeaderMap();
        Set<String> headers = map.keySet();
        for (String header : headers) {
            // A UserPrincipalName or ObjectId column is also registered under "identity" and
            // "members" at the same index. For example, UserPrincipalName at index 0 gives
            // identity→0 and members→0. If both columns exist, whichever the parser's map yields
            // later sets the aliases.
            headerMap.put(header.toLowerCase(), map.get(header));
            // the user principal name / object id column also serves as "identity" and "members"
            if (header.equalsIgnoreCase("userprincipalname") || header.equalsIgnoreCase("objectid")) {
                Integer value = map.get(header);
                headerMap.put("identity", value);
                headerMap.put("members", value);
            }
        }
        records = csvParser.iterator();
    }

    public Map<String, Integer> getHeaderMap() {
        return headerMap;
    }

    /**
     * Once the records run out, this closes the parser and streams as a side effect. After that,
     * no further reads are possible.
     */
    public boolean hasNext() {
        if (records.hasNext()) {
            return true;
        }
        releaseResources();
        return false;
    }

    public boolean isValidInput(List<String> mandatoryHeaders, List<String> optionalHeaders) {
        // A null list skips its check. Every mandatory header must be present, and at least one
        // optional header must be present.
        return (mandatoryHeaders == null || headerMap.keySet().containsAll(mandatoryHeaders)) && (optionalHeaders == null || !Collections.disjoint(headerMap.keySet(), optionalHeaders));
    }

    /**
     * Each skipped row increments readLines. If the file ends early, the rows skipped so far stay
     * consumed and EOFException carries a message key.
     */
    public void skipLines(int count) throws EOFException {
        for (int i = 0; i < count; i++) {
            if (records.hasNext()) {
                records.next();
                readLines++;
            } else {
                throw new EOFException("o365.data_source.error.eof");
            }
        }
    }

    /**
     * Only requested headers that have an index and a value that is not a null string go into the
     * case-insensitive result. Double quotes get a backtick escape, so a"b becomes a`"b. Calling
     * this with no row left throws IllegalStateException.
     */
    public Map<String, Object> getNextRow(Set<String> headers) {
        Map<String, Object> nextRow = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        if (records.hasNext()) {
            CSVRecord record = records.next();
            readLines++;
            Integer index;
            String val;
            for (String header : headers) {
                index = headerMap.get(header);
                if (index != null) {
                    val = record.get(index);
                    if (!PowerShellUtil.isNullString(val)) {
                        // escape double quotes with the PowerShell backtick
                        val = val.replace("\"", "`\"");
                        nextRow.put(header, val);
                    }
                }

            }
            return nextRow;
        } else {
            throw new IllegalStateException("No input Available");
        }
    }

    /**
     * closeQuietly ignores nulls and close errors, so this can run more than once, for example
     * from both hasNext and a caller's finally block.
     */
    public void releaseResources() {
        IOUtils.closeQuietly(csvParser);
        IOUtils.closeQuietly(inputStream);
        IOUtils.closeQuietly(reader);
    }

    /**
     * Header names, aliases included, are grouped by ascending column index and then collected
     * into a HashSet, which does not keep that order. For example, UserPrincipalName at index 0
     * yields userprincipalname, identity and members.
     */
    public Set<String> getHeaders() {
        ListMultimap<Integer, String> multimap = MultimapBuilder.treeKeys().arrayListValues().build();
        for (Map.Entry<String, Integer> stringIntegerEntry : headerMap.entrySet()) {
            multimap.put(stringIntegerEntry.getValue(), stringIntegerEntry.getKey());
        }
        Set<String> result = new HashSet<String>();

        for (Map.Entry<Integer, Collection<String>> attributes : multimap.asMap().entrySet()) {
            result.addAll(attributes.getValue());
        }

        return result;
    }

    public int getReadLines() {
        return readLines;
    }
}
