/*
 * Converts row-based JSON tables into the arrays that charts plot, with each cell read by its
 * column index. In most methods row 0 is a header and column 0 holds a label. Sum and plain count
 * aggregates return a labels row and a data row. Date-mode counts and the time series return a row
 * of dates followed by one row per category value. The methods share no state and each builds a
 * fresh result, and a "-" key is shown as the localized none text from the given bundle.
 */
package com.calvodex.o365.server.graphs;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphDataModel 
{

    /**
     * Uses the default resource bundle and delegates, so "-" keys get the default none text.
     */
    public static JSONArray getSumAggregate(JSONArray rawData, JSONObject config) throws Exception {
        return getSumAggregate(rawData, config, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Totals each column under its header name, so columns sharing a header merge into one total.
     * Returns [labels, data]: labels starts with header cell 0 and data starts with row 1's cell 0
     * as a string. At least one data row is needed because row 1 is always read. Example: header
     * ["Type","A","B"] with rows ["x",2,3] and ["y",4,5] gives labels Type, A, B and data x, 6, 8.
     * Empty rawData returns an empty array.
     */
    public static JSONArray getSumAggregate(JSONArray rawData, JSONObject config, ADSResourceBundle rb) throws Exception
    {
        JSONArray aggData = new JSONArray();
        JSONObject totals = new JSONObject();
        if (rawData.length() > 0)
        {
            // The column count comes from the header row, and every data row must have at least
            // that many cells, since each is read with getLong(i).
            int tmplen = rawData.getJSONArray(0).length();
            for (int i = 1; i < tmplen; i++)
            {
                for (int j = 0; j < rawData.length(); j++)
                {
                    JSONArray initin = rawData.getJSONArray(j);
                    if (i != 0 && j != 0)
                    {
                        if (totals.has(rawData.getJSONArray(0).get(i).toString()))
                        {
                            // getLong takes numbers or numeric strings; any other cell value
                            // throws.
                            long nwVal = totals.getLong(rawData.getJSONArray(0).get(i).toString()) + initin.getLong(i);
                            totals.put(rawData.getJSONArray(0).get(i).toString(), nwVal);
                        }
                        else
                        {
                            long nwVal = initin.getLong(i);
                            totals.put(rawData.getJSONArray(0).get(i).toString(), nwVal);
                        }
                    }
                }
            }
            JSONArray labels = new JSONArray();
            JSONArray data = new JSONArray();
            labels.put(rawData.getJSONArray(0).get(0).toString());
            data.put(rawData.getJSONArray(1).get(0).toString());
            // Without a config, every total is emitted in the order the JSONObject key iterator
            // gives, which need not match column order.
            if(config == null)
            {
		for (Iterator it = totals.keys(); it.hasNext();)
                {
                    String key = (String) it.next();
                   // "-" marks an empty category; only its label is replaced and its total is
                   // kept.
                   if(key.equalsIgnoreCase("-"))
                   {
                       labels.put(rb.getString("o365.common.text.none"));
                   }
                   else
                   {
                   labels.put(key);
                   }
                    data.put(totals.getLong(key));
                }
            }
            else if(config.has("ROW_COUNT"))
            {
                // The map is keyed by the total and sorted descending, so the largest totals come
                // first. Categories with the same total are all kept as separate entries.
                TreeMap<Long,String> values = new TreeMap<Long,String>(new Comparator<Long>() {
                    public int compare(Long a, Long b) { return b.compareTo(a) <= 0 ? -1 : 1; }
                });
                for (Iterator it = totals.keys(); it.hasNext();)
                {
                String key = (String) it.next();
                if(key.equalsIgnoreCase("-"))
                {
                values.put(totals.getLong(key),rb.getString("o365.common.text.none"));
                }
                else
                {
                values.put(totals.getLong(key),key);
                }
                }
                // Takes entries from the largest total down. The counter is checked after each
                // add, so a rowCount of 0 or less still emits one entry: with 0, itr becomes 1 and
                // 1 >= 0 breaks. Example: totals A=6, B=8, C=2 with ROW_COUNT 2 give labels B, A
                // and data 8, 6.
                int rowCount = config.getInt("ROW_COUNT");
                int itr = 0;
                for(Iterator<Map.Entry<Long, String>> entryIterator = values.entrySet().iterator();entryIterator.hasNext();)
                {
                 Map.Entry<Long,String> entry = entryIterator.next();
                 data.put(entry.getKey());
                 labels.put(entry.getValue());
                 if(++itr >= rowCount)
                 {
                 break;
                 }
                }
            }
            // A non-null config without ROW_COUNT leaves both rows holding only their first cell.
            aggData.put(labels);
            aggData.put(data);
        }
        return aggData;
    }

    /**
     * gModel must hold USER_ID even when isDateTime is false, because the bundle is chosen per
     * user before delegating.
     */
    public static JSONArray getCountAggregate(JSONArray inputData, JSONObject gModel) throws Exception {
        return getCountAggregate(inputData, gModel, HDTAuthHandler.getDefaultADSResourceBundle(Long.valueOf(gModel.getLong("USER_ID"))));
    }

    /**
     * Counts values per category. In date mode, each row j>=1 becomes a series row [value, count
     * per day...]. Otherwise each header column is counted once per data row, so every header's
     * count equals the number of data rows times its occurrences.
     */
    public static JSONArray getCountAggregate(JSONArray inputData, JSONObject gModel, ADSResourceBundle rb) throws Exception
    {
        JSONArray aggData = new JSONArray();
        if (inputData.length() != 0)
        {
            int tmplen = inputData.getJSONArray(0).length();
            // In date mode, header cells from index 1 are epoch-millisecond timestamps, and each
            // data cell is a value counted on the day of its column.
            if (gModel.getBoolean("isDateTime"))
            {
                SimpleDateFormat userDateFormat = TimeZoneHandler.getSimpleDateFormat(gModel.getLong("USER_ID")); 
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.setTimeZone(userDateFormat.getTimeZone());
                Long dateKey;
                HashMap<Long, JSONObject> hm = new HashMap<>();
                for (int i = 1; i < tmplen; i++)
                {
                    for (int j = 1; j < inputData.length(); j++)
                    {
                        // Formatting to yyyy-MM-dd and parsing back in the user's time zone
                        // truncates the timestamp to local midnight, so 09:00 and 17:00 on one
                        // local day share a dateKey. hm maps each day to a JSONObject from cell
                        // value to count.
                        dateKey =  sdf.parse(sdf.format(new Date(inputData.getJSONArray(0).getLong(i)))).getTime();
                        if (hm.containsKey(dateKey))
                        {
                            JSONObject obj = hm.get(dateKey);
                            if (obj.has(inputData.getJSONArray(j).getString(i)))
                            {
                                obj.put(inputData.getJSONArray(j).getString(i), obj.getLong(inputData.getJSONArray(j).getString(i)) + 1);
                            }
                            else
                            {
                                obj.put(inputData.getJSONArray(j).getString(i), 1);
                            }
                            hm.put(dateKey, obj);
                        }
                        else
                        {
                            JSONObject obj = new JSONObject();
                            obj.put(inputData.getJSONArray(j).getString(i), 1);
                            hm.put(dateKey, obj);
                        }
                    }
                }
                JSONArray labels = new JSONArray();
                labels.put(inputData.getJSONArray(0).get(0).toString());
                // HashMap keys have no order, so they are sorted to make the date labels ascending
                // after the header label.
                Object[] keys = hm.keySet().toArray();
                Arrays.sort(keys);
                for (Object key : keys)
                {
                    labels.put(key);
                }
                aggData.put(labels);
                for (int i = 1; i < labels.length(); i++)
                {
                    JSONObject obj = hm.get(labels.get(i));
                    Iterator<String> intItr = obj.keys();
                    while (intItr.hasNext())
                    {
                        String intKey = intItr.next();
                        Object value = obj.get(intKey);
                        // Cell value "0" gets no series row of its own.
                        if (intKey.equalsIgnoreCase("0"))
                        {
                            continue;
                        }
                        int insertAtIndex = -1;
                        boolean keyAlreadyExists = false;
                        // The search starts at 1 to skip the labels row; each series row begins
                        // with its value name.
                        for (int j = 1; j < aggData.length(); j++)
                        {
                            if (aggData.getJSONArray(j).get(0).equals(intKey))
                            {
                                keyAlreadyExists = true;
                                insertAtIndex = j;
                                break;
                            }
                        }
                        if (keyAlreadyExists)
                        {
                            JSONArray targetArray = aggData.getJSONArray(insertAtIndex);
                            // org.json pads with null when putting past the end, so the count
                            // lands in the column of day i even if earlier days had none for this
                            // value.
                            targetArray.put(i, value);
                            aggData.put(insertAtIndex, targetArray);
                        }
                        else
                        {
                            insertAtIndex = aggData.length();
                            JSONArray targetArray = new JSONArray();
                            targetArray.put(intKey);
                            targetArray.put(i, value);
                            aggData.put(insertAtIndex, targetArray);
                        }
                    }
                }
                // Replaces each null or missing cell up to the label count with 0, so every row
                // lines up with the dates. Example: header ["When",t1,t2,t3] with t1 and t2 on day
                // A, t3 on day B, and a row [_,"ok","fail","ok"] give ["When",A,B], ["ok",1,1],
                // ["fail",1,0].
                for (int i = 0; i < aggData.length(); i++)
                {
                    for (int j = 0; j < labels.length(); j++)
                    {
                        if (aggData.getJSONArray(i).isNull(j))
                        {
                            aggData.getJSONArray(i).put(j, 0);
                        }
                    }
                }
            }
            else
            {
                JSONObject counts = new JSONObject();
                for (int i = 1; i < tmplen; i++)
                {
                    for (int j = 1; j < inputData.length(); j++)
                    {
                        if (counts.has(inputData.getJSONArray(0).get(i).toString()))
                        {
                            long nwVal = counts.getLong(inputData.getJSONArray(0).get(i).toString()) + 1;
                            counts.put(inputData.getJSONArray(0).get(i).toString(), nwVal);
                        }
                        else
                        {
                            long nwVal = 1;
                            counts.put(inputData.getJSONArray(0).get(i).toString(), nwVal);
                        }
                    }
                }
                JSONArray labels = new JSONArray();
                JSONArray data = new JSONArray();
                labels.put(inputData.getJSONArray(0).get(0).toString());
                data.put("COUNT");
                for (Iterator it = counts.keys(); it.hasNext();)
                {
                    String key = (String) it.next();
                    if(key.equalsIgnoreCase("-"))
                    {
                        labels.put(rb.getString("o365.common.text.none"));
                    }
                    else
                    {
                    labels.put(key);
                    }
                    data.put(counts.getLong(key));
                }
                aggData.put(labels);
                aggData.put(data);
            }
        }
        return aggData;
    }

    /**
     * Row 0 holds date strings with a label in cell 0. One row must start with "Message Count" and
     * hold numeric counts per column, and each other row holds a category name per column. Output
     * row 0 is the distinct dates, compared ignoring case, and each later row sums the message
     * counts per distinct date for one category. Example: ["Date","d1","d1","d2"], ["Message
     * Count",5,3,2], ["Sender","a","b","a"] give ["Date","d1","d2"], ["a",5,2], ["b",3,0].
     */
    public static JSONArray getTimeSeries(JSONArray jresp) throws Exception
    {
        JSONArray tS = new JSONArray();
        JSONArray dates = jresp.getJSONArray(0);
        JSONArray uDates = new JSONArray();
        for (int i = 0; i < dates.length(); i++)
        {
            boolean pre = false;
            for (int j = 0; j < uDates.length(); j++)
            {
                if (dates.getString(i).equalsIgnoreCase(uDates.getString(j)))
                {
                    pre = true;
                    break;
                }
            }
            if (!pre)
            {
                uDates.put(dates.get(i));
            }
        }
        tS.put(uDates);
        // cIndex stays -1 unless a "Message Count" row exists, and reading row -1 later throws, so
        // that row is required.
        int cIndex = -1;
        for (int i = 1; i < dates.length(); i++)
        {
            for (int k = 1; k < jresp.length(); k++)
            {
                JSONArray inn = jresp.getJSONArray(k);
                if (inn.getString(0).equalsIgnoreCase("Message Count"))
                {
                    cIndex = k;
                }
                else
                {
                    // Each category is added once, named by the cell value. The check also covers
                    // row 0, whose first cell is the dates label.
                    boolean fin = false;
                    for (int l = 0; l < tS.length(); l++)
                    {
                        JSONArray tinn = tS.getJSONArray(l);
                        if (tinn.getString(0).equalsIgnoreCase(inn.getString(i)))
                        {
                            fin = true;
                            break;
                        }
                    }
                    if (!fin)
                    {
                        tS.put(new JSONArray().put(inn.getString(i)));
                    }
                }
            }
        }
        // New category rows hold only their name, so padding them with 0 up to the number of
        // distinct dates gives a slot per date to add into.
        for (int l = 0; l < tS.length(); l++)
        {
            JSONArray inn = tS.getJSONArray(l);
            for (int j = 0; j < tS.getJSONArray(0).length(); j++)
            {
                if (inn.isNull(j))
                {
                    inn.put(j, 0);
                }
            }
        }
        JSONArray allC = jresp.getJSONArray(cIndex);
        for (int k = 1; k < jresp.length(); k++)
        {
            if (k != cIndex)
            {
                // Each column's count is added where this row's category meets that column's date,
                // so repeated dates accumulate. With several category rows, the same count is
                // added once for each row.
                for (int i = 1; i < allC.length(); i++)
                {
                    int lval = -1;
                    for (int l = 0; l < tS.length(); l++)
                    {
                        if (tS.getJSONArray(l).getString(0).equalsIgnoreCase(jresp.getJSONArray(k).getString(i)))
                        {
                            lval = l;
                            break;
                        }
                    }
                    int jval = -1;
                    for (int j = 0; j < tS.getJSONArray(0).length(); j++)
                    {
                        if (tS.getJSONArray(0).getString(j).equalsIgnoreCase(jresp.getJSONArray(0).getString(i)))
                        {
                            jval = j;
                            break;
                        }
                    }
                    tS.getJSONArray(lval).put(jval, tS.getJSONArray(lval).getLong(jval) + allC.getLong(i));
                }
            }
        }
        return tS;
    }

    /**
     * Each row is [name, values...], and values equal to "success" or "true", ignoring case, are
     * counted. The result is [labels, counts] whose first cells are the literals "null" and
     * "Count". A repeated name is reset to 0 at its row, so the last row with that name sets its
     * count. Example: ["Login","success","failed","TRUE"] counts 2.
     */
    public static JSONArray getMultiCount(JSONArray inputData) throws Exception {
        JSONObject aggregatedData = new JSONObject();
        for(int i=0;i<inputData.length();i++){
            JSONArray in=inputData.getJSONArray(i);
            aggregatedData.put(in.getString(0),0);
            for(int j=1;j<in.length();j++){
                if(in.getString(j).equalsIgnoreCase("success") || in.getString(j).equalsIgnoreCase("true")){
                    aggregatedData.put(in.getString(0), 1+aggregatedData.getInt(in.getString(0)));
                }
            }
        }
        JSONArray labels = new JSONArray();
        JSONArray data = new JSONArray();
        labels.put("null");
        data.put("Count");
        for(Iterator it = aggregatedData.keys();it.hasNext();){
            String key=(String)it.next();
            labels.put(key);
            data.put(aggregatedData.getInt(key));
        }
        JSONArray result=new JSONArray();
        result.put(labels);
        result.put(data);
        return result;
    }
    
}
