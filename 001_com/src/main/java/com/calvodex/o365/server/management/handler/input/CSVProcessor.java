/*
 * Reads a CSV file row by row for management tasks and gives each row as a map from lowercased
 * header names to cell values escaped with PowerShell backticks. The constructor opens the file,
 * reads the first record as the header and builds a lowercase header-to-column map. When no
 * identity column exists, it adds an "identity" alias for the user principal name column. Callers
 * check isVaildInput against the mandatory names, then loop on hasNext and getNextRow; hasNext
 * closes the parser and streams once the rows run out, and releaseResources can also be called
 * directly.
 */
package com.calvodex.o365.server.management.handler.input;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.management.handler.CmdletHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;

public class CSVProcessor {
    private Iterator<CSVRecord> records;
    /**
     * Keys are lowercased header names and values are column indexes, in header order, with any
     * "identity" alias added last.
     */
    private Map<String, Integer> headerMap = new LinkedHashMap<>();
    private CSVParser csvParser;
    private InputStream inputStream;
    private Reader reader;
    private boolean hasIdentity = false;
    private boolean hasUpn = false;


    public CSVProcessor(String path) throws Exception {
        inputStream = new FileInputStream(new File(path));
        try {
            reader = PersonalizeHandler.getInputStreamReader(inputStream);
            // Cells are trimmed and blank lines are skipped; a cell that reads null is parsed as a
            // Java null.
            CSVFormat format = CSVFormat.RFC4180.withFirstRecordAsHeader().withTrim().withIgnoreEmptyLines().withNullString("null").withIgnoreHeaderCase(true);
            csvParser = new CSVParser(reader, format);
        } catch (Exception e) {
            // Closes the file stream opened above before rethrowing, so a bad reader or format
            // does not leave it open.
            releaseResources();
            throw e;
        }
        Map<String, Integer> map = csvParser.getHeaderMap();
        Set<String> headers = map.keySet();
        for (String header : headers) {
            // Headers that differ only in case collapse to one key, which holds the later column's
            // index.
            headerMap.put(header.toLowerCase(), map.get(header));
        }
        if (headerMap.containsKey("identity")) {
            hasIdentity = true;
        }
        if (headerMap.containsKey("userprincipalname")) {
            hasUpn = true;
        }
        // Lets files that carry only a UserPrincipalName column answer lookups of identity with
        // that column's value.
        if (hasUpn && !hasIdentity) {
            for (String header : headers) {
                if (header.equalsIgnoreCase("userprincipalname")) {
                    headerMap.put("identity", map.get(header));
                }
            }
        }
        this.records = csvParser.iterator();
    }

    public boolean hasNext() {
        // Once the records are used up, the parser and streams are closed, so no later row can be
        // read.
        if (records.hasNext()) return true;
        releaseResources();
        return false;
    }

    /**
     * Names are compared exactly against the lowercased header keys, so mandatory names must be
     * lowercase; an aliased identity counts as present.
     */
    public boolean isVaildInput(ArrayList<String> mandatoryParms) {
        return headerMap.keySet().containsAll(mandatoryParms);
    }

    /**
     * Each requested header maps to its escaped cell, or to null when the file lacks that column
     * or CmdletHandler.isNullString flags the cell. Lookups are exact, so headers must be
     * lowercase. Throws IllegalStateException when no row remains.
     */
    public HashMap<String, String> getNextRow(ArrayList<String> headers) {
        HashMap<String, String> nextRow = new HashMap<>();
        if (records.hasNext()) {
            CSVRecord record = records.next();
            for (String header : headers) {
                Integer index = headerMap.get(header);
                if (index == null) {
                    nextRow.put(header, null);
                    continue;
                }
                String val = record.get(index);
                if (CmdletHandler.isNullString(val)) {
                    nextRow.put(header, null);
                    continue;
                }
                val = escapeForDoubleQuotedString(val);
                nextRow.put(header, val);
            }
            return nextRow;
        } else {
            throw new IllegalStateException("No input Available");
        }
    }

    /**
     * Puts a backtick, PowerShell's escape character, before each backtick, dollar sign, straight
     * double quote and typographic double quote, so a"b$c becomes a`"b`$c. The literals $true and
     * $false, in any case, pass through unchanged so they still act as booleans.
     */
    private static String escapeForDoubleQuotedString(String val) {
        if (val.equalsIgnoreCase("$true") || val.equalsIgnoreCase("$false")) {
            return val;
        }
        StringBuilder escaped = new StringBuilder(val.length() + 8);
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            if (c == '`' || c == '"' || c == '$' || c == '\u201C' || c == '\u201D' || c == '\u201E') {
                escaped.append('`');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    public void releaseResources() {
        IOUtils.closeQuietly(csvParser);
        IOUtils.closeQuietly(inputStream);
        IOUtils.closeQuietly(reader);
    }

    /**
     * Returns header names ordered by column index, with names that share an index kept in map
     * order; headers Name,UserPrincipalName give name, userprincipalname, identity.
     */
    List<String> getHeaders() {
        ListMultimap<Integer, String> multimap = MultimapBuilder.treeKeys().arrayListValues().build();
        for (Map.Entry<String, Integer> stringIntegerEntry : headerMap.entrySet())
            multimap.put(stringIntegerEntry.getValue(), stringIntegerEntry.getKey());
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<Integer, Collection<String>> attributes : multimap.asMap().entrySet()) {
            result.addAll(attributes.getValue());
        }
        return result;
    }
}
