/*
 * Rewrites org.json objects by evaluating, for each output key, a dot-separated path expression
 * against the input and writing the result under that key. setPath parses each expression once
 * into two parallel lists per key, the bare segment names and an operation type for each, and
 * stores any per-key parameter such as a comparison operand or substring range in a shared map.
 * getValue then walks those lists in order, carrying a current value that starts as the input
 * object and is replaced at each step, while a flag records whether that value is an array.
 * transform drives getValue over all configured keys, or only the keys in an optional order list,
 * and puts every result except the skip marker into either a copy of the input or the input
 * itself.
 */
package com.calvodex.o365.server.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Instances hold only parsed configuration plus the shared parser, so one instance can transform
 * many objects, though some operations change the object passed in.
 */
public class JSONTransformer {
    /**
     * Per output key, the segment names left after markup is stripped, in path order; index i
     * pairs with index i of the matching list in keyTypes.
     */
    private HashMap<String, ArrayList<String>> keyPaths = new HashMap<>();
    /**
     * Per output key, the operation for each segment; setPath adds exactly one entry here and one
     * in keyPaths for each segment, so both lists have the same length.
     */
    private HashMap<String, ArrayList<Type>> keyTypes = new HashMap<>();
    /**
     * Optional list of output keys; when non-empty, transform evaluates only these keys and in
     * this order, otherwise it uses every key in keyPaths.
     */
    private ArrayList<String> keyOrder = null;
    /**
     * Per output key, one parameter parsed from the path: a String for comparisons, appends and
     * SetValue, an int[2] for SubString, or a JSONObject for GetValueFrom. There is only one slot
     * per key, so if several segments of a path carry parameters, the last one parsed is what
     * every step reads.
     */
    private HashMap keyPathValues = new HashMap();
    /**
     * Gson parser shared by all instances; PutInJsonObject, PutInJsonArray and both
     * MoveToJsonObject operations use it to turn a segment's literal into a Gson JsonObject or
     * JsonArray.
     */
    public static JsonParser parser = new JsonParser ();

    /**
     * The order list is stored as given, so later changes to it by the caller change which keys
     * transform evaluates.
     */
    public JSONTransformer(final JSONObject keyPaths, ArrayList keyOrder) throws JSONException {
        this.setPath(keyPaths);
        this.keyOrder= keyOrder;
    }

    /**
     * Leaves keyOrder null, so transform evaluates every configured key in HashMap order.
     */
    public JSONTransformer(final JSONObject keyPaths) throws JSONException {
        this.setPath(keyPaths);
    }

    // Each dot-separated segment of a path; its markup selects the operation applied at that step
    public void setPath(final JSONObject keyPaths) throws JSONException {
        // Keys already configured are replaced, because put overwrites both lists; a parameter
        // left in keyPathValues by an earlier call stays until a new parameter for that key
        // replaces it.
        Iterator<String> keys = keyPaths.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            String pathText = keyPaths.getString(key);
            // Dots separate segments, so a key that itself contains a dot must be written as
            // "&dot;". Some operations turn it back into "." when they read it.
            String paths[] = pathText.split("\\.");
            // Example: "[items].{0}.name" becomes names items, 0, name with types JSONArray,
            // JSONObject, GetObject; getValue then reads data.items, takes element 0 as an object
            // and returns its name.
            ArrayList<Type> types = new ArrayList<>();
            ArrayList<String> paths2 = new ArrayList<>();
            // The first matching branch classifies a segment: bracket and brace prefixes are
            // tested first, then the angle-bracket tags, and a segment matching none is a plain
            // key lookup.
            for(String path: paths) {
                // The two-brace prefix must be tested before "{", and "[{{" before "[{", or the
                // shorter prefixes would claim the segment; "{{name:value}}" keeps "name:value".
                if(path.startsWith("{{")) {
                    types.add(Type.ShiftNestedValuesToOriginalObject);
                    path = path.replace("{{", "").replace("}}", "");
                    paths2.add(path);
                }
                else if(path.startsWith("[{{")) {
                    // Example: "[{{k:v}}]" keeps "k:v", which getValue reads as the field
                    // supplying each new key and the field supplying its value.
                    types.add(Type.ArrayObjectsToObject);
                    path = path.replace("[{{", "").replace("}}]", "");
                    paths2.add(path);
                }
                else if(path.startsWith("{[")) {
                    // All brackets and braces are stripped, so "{[list]}" keeps "list"; getValue
                    // does not read that name for this type.
                    types.add(Type.ExtractArrayToObject);
                    path = path.replace("[", "").replace("]", "");
                    path = path.replace("{", "").replace("}", "");
                    paths2.add(path);
                }
                else if(path.startsWith("[[")) {
                    // Example: "[[id]]" keeps "id", the field or index taken from each inner
                    // element.
                    types.add(Type.ExtractArrayToArray);
                    path = path.replace("[", "").replace("]", "");
                    path = path.replace("{", "").replace("}", "");
                    paths2.add(path);
                }
                else if(path.startsWith("[{")) {
                    // The presence of "&&", which joins key names and "#"-marked literals, picks
                    // the concatenating variant; "[{first&&# &&last}]" keeps "first&&# &&last".
                    if(path. contains("&&")) {
                        types.add(Type.ExtractToJSONArrayConcatKeys);
                    } else {
                        types.add(Type.ExtractToJSONArray);
                    }
                    path = path.replace("[", "").replace("]", "");
                    path = path.replace("{", "").replace("}", "");
                    paths2.add(path);
                }
                else if(path.startsWith("[")) {
                    // A single bracket marks a step that yields an array: "[items]" keeps "items",
                    // read as a field of an object or, after an array step, as an index.
                    types.add(Type.JSONArray);
                    paths2.add(path.replace("[", "").replace("]", ""));
                }
                else if(path.startsWith("{")) {
                    // Object counterpart of the bracket forms; "{a&&#/&&b}" keeps "a&&#/&&b" and
                    // concatenates a, "/" and b.
                    if(path. contains("&&")) {
                        types.add(Type.JSONObjectConcatKeys);
                    } else {
                        types.add(Type.JSONObject);
                    }
                    paths2.add(path.replace("{", "").replace("}", ""));
                }
                else if (path.contains("<HTMLtoString>")) {
                    types.add(Type.HTMLtoString);
                    paths2.add(path.replace("<HTMLtoString>", ""));
                }
                else if (path.contains("<InvertBoolean>")) {
                    types.add(Type.InvertBoolean);
                    paths2.add(path.replace("<InvertBoolean>", ""));
                }
                else if (path.contains("<NotEmpty>")) {
                    types.add(Type.NotEmpty);
                    paths2.add(path.replace("<NotEmpty>", ""));
                }
                else if (path.contains("<Contains>")) {
                    types.add(Type.Contains);
                    // Everything after the tag is the operand, and tag plus operand are removed to
                    // leave the field name: "name<Contains>abc" stores "abc" and keeps "name". The
                    // offset 10 is the length of "<Contains>", and each offset below is likewise
                    // its own tag's length.
                    String sub = path.substring(path.indexOf("<Contains>") + 10);
                    keyPathValues.put(key, sub);
                    paths2.add(path.replace("<Contains>" + sub, ""));
                }
                else if (path.contains("<NotContains>")) {
                    types.add(Type.NotContains);
                    String sub = path.substring(path.indexOf("<NotContains>") + 13);
                    keyPathValues.put(key, sub);
                    paths2.add(path.replace("<NotContains>" + sub, ""));
                }
                else if (path.contains("<Equal>")) {
                    types.add(Type.Equal);
                    // Example: "status<Equal>open" stores "open" and keeps "status" for a
                    // case-insensitive comparison.
                    String sub = path.substring(path.indexOf("<Equal>") + 7);
                    keyPathValues.put(key, sub);
                    paths2.add(path.replace("<Equal>" + sub, ""));
                }
                else if (path.contains("<NotEqual>")) {
                    types.add(Type.NotEqual);
                    String sub = path.substring(path.indexOf("<NotEqual>") + 10);
                    keyPathValues.put(key, sub);
                    paths2.add(path.replace("<NotEqual>" + sub, ""));
                }
                else if (path.contains("<Less>")) {
                    types.add(Type.Less);
                    // The ordering tags store their operand as text; getValue parses both it and
                    // the field as long integers.
                    String sub = path.substring(path.indexOf("<Less>") + 6);
                    keyPathValues.put(key, sub);
                    paths2.add(path.replace("<Less>" + sub, ""));
                }
                else if (path.contains("<LessEqual>")) {
                    types.add(Type.LessEqual);
                    String sub = path.substring(path.indexOf("<LessEqual>") + 11);
                    keyPathValues.put(key, sub);
                    paths2.add(path.replace("<LessEqual>" + sub, ""));
                }
                else if (path.contains("<Greater>")) {
                    types.add(Type.Greater);
                    String sub = path.substring(path.indexOf("<Greater>") + 9);
                    keyPathValues.put(key, sub);
                    paths2.add(path.replace("<Greater>" + sub, ""));
                }
                else if (path.contains("<GreaterEqual>")) {
                    types.add(Type.GreaterEqual);
                    String sub = path.substring(path.indexOf("<GreaterEqual>") + 14);
                    keyPathValues.put(key, sub);
                    paths2.add(path.replace("<GreaterEqual>" + sub, ""));
                }
                else if (path.contains("<AppendToEnd>")) {
                    types.add(Type.AppendToEnd);
                    // For the append tags, the whole segment minus the tag is both the parameter
                    // and the stored name, so "<AppendToEnd>-x" appends "-x"; getValue ignores the
                    // name for these types.
                    keyPathValues.put(key, path.replace("<AppendToEnd>", ""));
                    paths2.add(path.replace("<AppendToEnd>", ""));
                }
                else if (path.contains("<AppendToStart>")) {
                    types.add(Type.AppendToStart);
                    keyPathValues.put(key, path.replace("<AppendToStart>", ""));
                    paths2.add(path.replace("<AppendToStart>", ""));
                }
                else if (path.contains("<AppendKeys>")) {
                    // The remaining text, such as "first&&# &&last", is read in getValue from the
                    // stored name; the copy in keyPathValues is not used by that step.
                    types.add(Type.AppendKeys);
                    keyPathValues.put(key, path.replace("<AppendKeys>", ""));
                    paths2.add(path.replace("<AppendKeys>", ""));
                }
                else if (path.contains("<Add>")) {
                    // Example: "<Add>5" makes getValue add 5 to the current value.
                    types.add(Type.Add);
                    keyPathValues.put(key, path.replace("<Add>", ""));
                    paths2.add(path.replace("<Add>", ""));
                }
                else if (path.contains("<Subtract>")) {
                    types.add(Type.Subtract);
                    keyPathValues.put(key, path.replace("<Subtract>", ""));
                    paths2.add(path.replace("<Subtract>", ""));
                }
                else if (path.contains("<SubtractValues>")) {
                    // No parameter is stored: the remaining text names a top-level input field
                    // whose value is subtracted.
                    types.add(Type.SubtractValues);
                    paths2.add(path.replace("<SubtractValues>", ""));
                }
                else if (path.contains("<AddValues>")) {
                    types.add(Type.AddValues);
                    paths2.add(path.replace("<AddValues>", ""));
                }

                else if (path.contains("<SetValue>")) {
                    types.add(Type.SetValue);
                    // The remaining text becomes the constant result, so "<SetValue>active" yields
                    // the String "active".
                    keyPathValues.put(key, path.replace("<SetValue>", ""));
                    paths2.add(path.replace("<SetValue>", ""));
                }
                else if (path.contains("<SubString>")) {
                    types.add(Type.SubString);
                    // The text after the tag is a start-end pair split on "-":
                    // "title<SubString>0-5" stores {0, 5} and keeps "title". A missing or
                    // non-numeric bound throws NumberFormatException here, and setPath does not
                    // catch it.
                    String rangeText = path.substring(path.indexOf("<SubString>") + 11);
                    int[] rangeIndex = new int[2];
                    String[] range = rangeText.split("-");
                    rangeIndex[0] = Integer.parseInt(range[0]);
                    rangeIndex[1] = Integer.parseInt(range[1]);
                    keyPathValues.put(key, rangeIndex);
                    paths2.add(path.substring(0,path.indexOf("<SubString>")));
                }
                else if (path.contains("<SubStringByCharsPrefix>")) {
                    types.add(Type.SubStringByCharsPrefix);
                    // The text after the tag is the separator; the field name is everything before
                    // the tag.
                    String splitString = path.substring(path.indexOf("<SubStringByCharsPrefix>") + 24);
                    keyPathValues.put(key, splitString);
                    paths2.add(path.substring(0,path.indexOf("<SubStringByCharsPrefix>")));
                }
                else if (path.contains("<SubStringByCharsSuffix>")) {
                    types.add(Type.SubStringByCharsSuffix);
                    String splitString = path.substring(path.indexOf("<SubStringByCharsSuffix>") + 24);
                    keyPathValues.put(key, splitString);
                    paths2.add(path.substring(0,path.indexOf("<SubStringByCharsSuffix>")));
                }
                else if (path.contains("<GetValueFrom>")) {
                    types.add(Type.GetValueFrom);
                    // The text after the tag, up to the first "/", is a comma list of keys or
                    // indexes to try, and text after that "/" is the default:
                    // "<GetValueFrom>mail,upn/none" tries mail, then upn, then falls back to
                    // "none". Without "/", null is put into obj, which org.json treats as removing
                    // the key, so getValue's optString later yields an empty default.
                    String indexOrKey = path.substring(path.indexOf("<GetValueFrom>") + 14, path.contains("/")?path.indexOf("/"):path.length());
                    String defaultValue = path.contains("/")?path.substring(path.indexOf("/") + 1):null;
                    JSONObject obj = new JSONObject();
                    obj.put("indexOrKey", indexOrKey);
                    obj.put("defaultValue", defaultValue);
                    keyPathValues.put(key, obj);
                    paths2.add(path.substring(0,path.indexOf("<GetValueFrom>")));
                }
                else if (path.contains("<DaysSince>")) {
                    types.add(Type.DaysSince);
                    paths2.add(path.replace("<DaysSince>",""));
                }
                else if (path.contains("<JSONArrayToString>")) {
                    types.add(Type.JSONArrayToString);
                    paths2.add(path.replace("<JSONArrayToString>",""));
                }
                else if (path.contains("<DateToMillis>")) {
                    types.add(Type.DateToMillis);
                    paths2.add(path.replace("<DateToMillis>",""));
                }
                else if (path.contains("<DefaultTrue>")) {
                    types.add(Type.DefaultTrue);
                    // DefaultTrue needs no name, so an empty one is stored; getValue exempts it
                    // from the first-segment presence check.
                    paths2.add("");
                }
                else if (path.contains("<GroupType>")) {
                    types.add(Type.GroupType);
                    paths2.add(path.replace("<GroupType>",""));
                }
                else if (path.contains("<MemberType>")) {
                    types.add(Type.MemberType);
                    paths2.add(path.replace("<MemberType>",""));
                }
                else if (path.contains("<Filter>")) {
                    // The name keeps the "key:value" text that the filter compares against.
                    types.add(Type.Filter);
                    paths2.add(path.replace("<Filter>",""));
                }
                else if (path.contains("<Count>")) {
                    types.add(Type.Count);
                    paths2.add(path.replace("<Count>",""));
                }
                else if (path.contains("<GetEquiValentFrom>")) {
                    // The name keeps a JSON object literal used as a lookup table; any dot in it
                    // must be written "&dot;".
                    types.add(Type.GetEquiValentFrom);
                    paths2.add(path.replace("<GetEquiValentFrom>",""));
                }
                else if (path.contains("<In>")) {
                    types.add(Type.In);
                    paths2.add(path.replace("<In>",""));
                }
                else if (path.contains("<ConcatStringValue>")) {
                    types.add(Type.ConcatStringValue);
                    paths2.add(path.replace("<ConcatStringValue>",""));
                }
                else if (path.contains("<RemoveKey>")) {
                    types.add(Type.RemoveKey);
                    paths2.add(path.replace("<RemoveKey>",""));
                }
                else if (path.contains("<ReplaceIn>")) {
                    types.add(Type.ReplaceIn);
                    paths2.add(path.replace("<ReplaceIn>",""));
                }
                else if (path.contains("<PutInJsonObject>")) {
                    types.add(Type.PutInJsonObject);
                    paths2.add(path.replace("<PutInJsonObject>",""));
                }
                else if (path.contains("<PutInJsonArray>")) {
                    types.add(Type.PutInJsonArray);
                    paths2.add(path.replace("<PutInJsonArray>",""));
                }
                else if (path.contains("<MoveToJsonObject>")) {
                    types.add(Type.MoveToJsonObject);
                    paths2.add(path.replace("<MoveToJsonObject>",""));
                }
                else if (path.contains("<MoveToJsonObjectInNewKey>")) {
                    types.add(Type.MoveToJsonObjectInNewKey);
                    paths2.add(path.replace("<MoveToJsonObjectInNewKey>",""));
                }
                else if (path.contains("<DayOfWeek>")) {
                    types.add(Type.DayOfWeek);
                    paths2.add(path.replace("<DayOfWeek>",""));
                }
                else if (path.contains("<HourOfDay>")) {
                    types.add(Type.HourOfDay);
                    paths2.add(path.replace("<HourOfDay>",""));
                }
                else if (path.contains("<MinuteOfDay>")) {
                    types.add(Type.MinuteOfDay);
                    paths2.add(path.replace("<MinuteOfDay>",""));
                }
                else {
                    // Plain segments become key lookups with parentheses removed, so "(a&dot;b)"
                    // and "a&dot;b" both name the field "a.b" once getValue restores the dot.
                    types.add(Type.GetObject);
                    paths2.add(path.replace("(", "").replace(")", ""));
                }
            }
            // Both lists are stored only after the whole path has been parsed.
            this.keyPaths.put(key, paths2);
            this.keyTypes.put(key, types);
        }
    }

    /**
     * Works on a copy made by serializing and reparsing, so results go into a new object; the
     * input can still be changed by RemoveKey and ShiftNestedValuesToOriginalObject, which act on
     * the object getValue receives.
     */
    public JSONObject transformToNew(final JSONObject object) throws JSONException {
        return this.transform(object, true);
    }

    /**
     * Writes results into the input object itself; since getValue reads that same object, a key
     * evaluated earlier is visible to the paths of keys evaluated after it.
     */
    public JSONObject transformInOld(final JSONObject object) throws JSONException {
        return this.transform(object, false);
    }

    /**
     * Every getValue call reads data, never transformed, so in toNew mode outputs of earlier keys
     * are not visible to later paths.
     */
    public JSONObject transform(final JSONObject data, boolean toNew) throws JSONException {
        JSONObject transformed = null;
        if(toNew) {
            transformed = new JSONObject(data.toString());
        }
        else {
            transformed = data;
        }

        // With a key order, only the listed keys are evaluated, in list order, which matters when
        // later paths depend on earlier writes in transformInOld.
        if(keyOrder!=null && keyOrder.size()>0) {
            for(String key : keyOrder) {
                Object current = getValue(key, data);
                // NOT_FOUND is a plain Object, so equals is identity and only that marker
                // suppresses a write; a null from a caught JSONException still reaches put, and
                // org.json's put removes the key when the value is null.
                if(!NOT_FOUND.equals(current)) {
                    transformed.put(key, current);
                }
            }
        }
        else {
            // HashMap key order is unspecified, so without keyOrder keys that depend on each other
            // have no fixed evaluation order.
            Set<String> keys = this.keyPaths.keySet();
            for (String key : keys) {
                Object current = getValue(key, data);
                if (!NOT_FOUND.equals(current)) {
                    transformed.put(key, current);
                }
            }
        }
        return transformed;
    }

    /**
     * Returns NOT_FOUND when the first segment's field is missing, null when a step throws
     * JSONException, and otherwise whatever the last step left in current, which can be an
     * org.json value, String, Boolean, Long, Integer or Gson element.
     */
    public Object getValue(String pathKey, JSONObject data) {
        try {
            ArrayList<String> paths = this.keyPaths.get(pathKey);
            ArrayList<Type> types = this.keyTypes.get(pathKey);
            // Most paths must start at a top-level field, checked after "&dot;" is turned back
            // into "."; the listed first types are exempt because their segment text is not a
            // field name. Example: "<SetValue>x" passes although data has no key "x".
            if(!data.has(paths.get(0).replace("&dot;", ".")) && !Type.SetValue.equals(types.get(0)) && !Type.DefaultTrue.equals(types.get(0)) && !Type.AppendKeys.equals(types.get(0)) && !Type.MemberType.equals(types.get(0)) && !Type.GetValueFrom.equals(types.get(0)) && !Type.MoveToJsonObject.equals(types.get(0)) && !Type.MoveToJsonObjectInNewKey.equals(types.get(0))) {
                return NOT_FOUND;
            }
            // current is the value each step reads and replaces; prevArray records whether it is a
            // JSONArray, so a following segment is read as an index instead of a key, and it stays
            // null until a step sets it.
            Object current = data;
            Boolean prevArray = null;
            // Steps run strictly in path order, and each case reads the segment name at the same
            // index as its type.
            for (int i = 0; i<paths.size(); i++) {
                Type pathType = types.get(i);
                String pathText;
                switch(pathType) {
                    // Turns an array of objects into one object, using each element's first-named
                    // field as key and its second-named field as value: "k:v" over
                    // [{k:a,v:1},{k:b,v:2}] gives {a:1,b:2}, and a repeated key keeps the later
                    // value. If the previous step did not yield an array, current is left as it
                    // was.
                    case ArrayObjectsToObject: {
                        if(prevArray) {
                            JSONArray array = (JSONArray) current;
                            String[] path = paths.get(i).split(":");
                            JSONObject object = new JSONObject();
                            for(int j = 0; j < array.length(); j++) {
                                JSONObject obj = array.getJSONObject(j);
                                object.put(obj.getString(path[0]), obj.get(path[1]));
                            }
                            current = object;
                        }
                        prevArray = false;
                        break;
                    }
                    // Same mapping as above, but the pairs are written into the input object and
                    // current becomes that object, so the whole input is the result and its new
                    // fields persist for later keys and for the caller.
                    case ShiftNestedValuesToOriginalObject: {
                        if(prevArray) {
                            JSONArray array = (JSONArray) current;
                            String[] path = paths.get(i).split(":");
                            for(int j = 0; j < array.length(); j++) {
                                JSONObject obj = array.getJSONObject(j);
                                data.put(obj.getString(path[0]), obj.get(path[1]));
                            }
                        }
                        current = data;
                        prevArray = false;
                        break;
                    }
                    // Replaces an array with an object keyed by element position as text: [x,y]
                    // becomes {"0":x,"1":y}.
                    case ExtractArrayToObject: {
                        if(prevArray) {
                            JSONArray array = (JSONArray) current;
                            JSONObject jsonObject1 = new JSONObject();
                            for(int j = 0; j < array.length(); j++) {
                                jsonObject1.put(String.valueOf(j), array.get(j));
                            }
                            current = jsonObject1;
                        }
                        prevArray = false;
                        break;
                    }
                    // Flattens an array of arrays, taking from each inner element the field named
                    // by the segment if it is an object, or the element at that index if it is an
                    // array: "id" over [[{id:1},{id:2}],[{id:3}]] gives [1,2,3]. The result stays
                    // marked as an array for the next step.
                    case ExtractArrayToArray: {
                        if(prevArray) {
                            String k = paths.get(i);
                            JSONArray array = (JSONArray) current;
                            JSONArray newArray = new JSONArray();
                            for(int j = 0; j < array.length(); j++) {
                                JSONArray jsonArray = array.getJSONArray(j);
                                for(int l = 0; l < jsonArray.length(); l++) {
                                    if(jsonArray.get(l) instanceof JSONObject) {
                                        newArray.put(jsonArray.getJSONObject(l).get(k));
                                    }
                                    else {
                                        newArray.put(jsonArray.getJSONArray(l).get(Integer.parseInt(k)));
                                    }
                                }
                            }
                            current = newArray;
                        }
                        prevArray = true;
                        break;
                    }
                    // Maps each object in the array to its field named by the segment: "id" over
                    // [{id:1},{id:2}] gives [1,2]. A missing field throws JSONException, which
                    // makes the whole key null.
                    case ExtractToJSONArray: {
                        if(prevArray) {
                            String k = paths.get(i);
                            JSONArray array = (JSONArray) current;
                            JSONArray newArray = new JSONArray();
                            for(int j = 0; j < array.length(); j++) {
                                JSONObject jsonObject1 = array.getJSONObject(j);
                                newArray.put(jsonObject1.get(k));
                            }
                            current = newArray;
                        }
                        prevArray = true;
                        break;
                    }
                    // Builds one string per element from the parts split on "&&": parts containing
                    // "#" are literals with every "#" removed, others are field values read with
                    // opt, so a missing field adds the text "null". Example: "first&&# &&last"
                    // over [{first:A,last:B}] gives ["A B"].
                    case ExtractToJSONArrayConcatKeys: {
                        if(prevArray) {
                            String k = paths.get(i);
                            String[] split = k.split("&&");
                            JSONArray array = (JSONArray) current;
                            JSONArray newArray = new JSONArray();
                            for(int j = 0; j < array.length(); j++) {
                                JSONObject jsonObject1 = array.getJSONObject(j);
                                String result = "";
                                for(String s:split) {
                                    if(s.contains("#")) {
                                        result = result.concat(s.replace("#",""));
                                    }
                                    else {
                                        Object v = jsonObject1.opt(s);
                                        result = result.concat(String.valueOf(v));
                                    }
                                }
                                newArray.put(result);
                            }
                            current = newArray;
                        }
                        prevArray = true;
                        break;
                    }
                    // After an array step the segment is an element index; otherwise its parts are
                    // joined as in the array variant, against the current object.
                    case JSONObjectConcatKeys: {
                        if(prevArray != null && prevArray) {
                            current = ((JSONArray) current).getJSONObject(Integer.valueOf(paths.get(i)));
                        }
                        else {
                            String k = paths.get(i);
                            String[] split = k.split("&&");
                            String result = "";
                            for(String s:split) {
                                if(s.contains("#")) {
                                    result = result.concat(s.replace("#",""));
                                }
                                else {
                                    result = result.concat(String.valueOf(((JSONObject) current).opt(s)));
                                }
                            }
                            current = result;
                        }
                        prevArray = false;
                        break;
                    }
                    // Descends into a nested array by index when current is an array, otherwise by
                    // field name, then marks current as an array.
                    case JSONArray:
                        if(prevArray != null && prevArray) {
                            current = ((JSONArray)current).getJSONArray(Integer.valueOf(paths.get(i)));
                        }
                        else {
                            current = ((JSONObject) current).getJSONArray(paths.get(i));
                        }
                        prevArray = true;
                        break;
                    // After an array step, optJSONObject yields null for an out-of-range index or
                    // a non-object element, while getJSONObject on an object throws for a missing
                    // field, which makes the key null.
                    case JSONObject:
                        if(prevArray != null && prevArray) {
                            current = ((JSONArray) current).optJSONObject(Integer.valueOf(paths.get(i)));
                        }
                        else {
                            current = ((JSONObject) current).getJSONObject(paths.get(i));
                        }
                        prevArray = false;
                        break;
                    // Appends the stored suffix to the text form of current; prevArray is left
                    // unchanged.
                    case AppendToEnd:
                        current = String.valueOf(current).concat(String.valueOf(keyPathValues.get(pathKey)));
                        break;
                    // Prefix counterpart of AppendToEnd: the stored text goes before current's
                    // text form.
                    case AppendToStart:
                        current = String.valueOf(keyPathValues.get(pathKey)).concat(String.valueOf(current));
                        break;
                    // Joins fields of the current object with "#"-marked literals; unlike the
                    // opt-based variants, get throws on a missing field, which makes the key null.
                    case AppendKeys:
                        String k = paths.get(i);
                        String[] split = k.split("&&");
                        String result = "";
                        for(String s:split) {
                            if(s.contains("#")) {
                                result = result.concat(s.replace("#",""));
                            }
                            else {
                                result = result.concat(String.valueOf(((JSONObject) current).get(s)));
                            }
                        }
                        current = result;
                        break;
                    // current must already be a String, for example from a plain key step; Jsoup
                    // parses it as HTML and keeps only its text, dropping tags.
                    case HTMLtoString:
                        current = Jsoup.parse((String) current).text();
                        break;
                    // Compares the field's text form with the operand ignoring case, so "Open"
                    // matches "open"; a JSON null field has the text "null".
                    case Equal:
                        current = String.valueOf(((JSONObject) current).get(paths.get(i))).equalsIgnoreCase(String.valueOf(keyPathValues.get(pathKey)));
                        break;
                    case NotEqual:
                        current = !String.valueOf(((JSONObject) current).get(paths.get(i))).equalsIgnoreCase(String.valueOf(keyPathValues.get(pathKey)));
                        break;
                    // Field and operand are both parsed as long integers, so text such as "3.5"
                    // throws NumberFormatException, which is not caught here. Example: field 7
                    // with "<Less>10" gives true.
                    case Less:
                        current = (Long.valueOf(String.valueOf(((JSONObject) current).get(paths.get(i)))) < Long.valueOf(String.valueOf(keyPathValues.get(pathKey))));
                        break;
                    case LessEqual:
                        current = (Long.valueOf(String.valueOf(((JSONObject) current).get(paths.get(i)))) <= Long.valueOf(String.valueOf(keyPathValues.get(pathKey))));
                        break;
                    case Greater:
                        current = (Long.valueOf(String.valueOf(((JSONObject) current).get(paths.get(i)))) > Long.valueOf(String.valueOf(keyPathValues.get(pathKey))));
                        break;
                    // Greater and GreaterEqual parse their values the same way as Less, giving a
                    // Boolean from the long comparison.
                    case GreaterEqual:
                        current = (Long.valueOf(String.valueOf(((JSONObject) current).get(paths.get(i)))) >= Long.valueOf(String.valueOf(keyPathValues.get(pathKey))));
                        break;
                    // optBoolean yields false for a missing or non-boolean field, so such a field
                    // produces true.
                    case InvertBoolean:
                        current = !((JSONObject) current).optBoolean(paths.get(i));
                        break;
                    // True only for a non-empty object, array or string; numbers, booleans and
                    // JSON null give false, and a missing field throws, making the key null.
                    case NotEmpty:
                        Object value = ((JSONObject) current).get(paths.get(i));
                        current = false;
                        if(value instanceof JSONObject) {
                            current = ((JSONObject) value).length() > 0;
                        }
                        else if(value instanceof JSONArray) {
                            current = ((JSONArray) value).length() > 0;
                        }
                        else if(value instanceof String) {
                            current = ((String) value).length() > 0;
                        }
                        break;
                    // Case-sensitive substring test on the field's text form.
                    case Contains:
                        current = String.valueOf(((JSONObject) current).get(paths.get(i))).contains(String.valueOf(keyPathValues.get(pathKey)));
                        break;
                    // A JSON null field gives false; any other value is tested by its text, so
                    // 12345 with operand "23" gives false.
                    case NotContains:
                        current = ((JSONObject) current).get(paths.get(i));
                        current = (current == JSONObject.NULL)?false:!current.toString().contains(String.valueOf(keyPathValues.get(pathKey)));
                        break;
                    // Parses current's text as a long and adds the stored operand: "40" with
                    // "<Add>2" gives 42.
                    case Add:
                        current = Long.valueOf(String.valueOf(current)) + Long.valueOf(String.valueOf(keyPathValues.get(pathKey)));
                        break;
                    case Subtract:
                        current = Long.valueOf(String.valueOf(current)) - Long.valueOf(String.valueOf(keyPathValues.get(pathKey)));
                        break;
                    // Subtracts a top-level input field read with getString, not a field of
                    // current; AddValues below does the same with addition.
                    case SubtractValues:
                        current = Long.valueOf(String.valueOf(current)) - Long.valueOf(data.getString(String.valueOf(paths.get(i))));
                        break;
                    case AddValues:
                        current = Long.valueOf(String.valueOf(current)) + Long.valueOf(data.getString(String.valueOf(paths.get(i))));
                        break;
                    // The result is the stored text whatever current held.
                    case SetValue:
                        current = keyPathValues.get(pathKey);
                        break;
                    // Takes characters from range[0] up to but not including range[1]: "0-5" on
                    // "Quarterly" gives "Quart". A range past the end of the text throws
                    // StringIndexOutOfBoundsException, which is not caught.
                    case SubString:
                        int[] range = (int[])keyPathValues.get(pathKey);
                        current = String.valueOf(((JSONObject)current).get(paths.get(i))).substring(range[0],range[1]);
                        break;
                    // Keeps the text before the first occurrence of the separator: "_" on
                    // "abc_def" gives "abc". If the separator is absent, indexOf returns -1 and
                    // substring throws.
                    case SubStringByCharsPrefix:
                        String splitString = String.valueOf(keyPathValues.get(pathKey));
                        String defaultString = String.valueOf(((JSONObject) current).get(paths.get(i)));
                        current = defaultString.substring(0,defaultString.indexOf(splitString));
                        break;
                    // Keeps the text after the first occurrence, skipping exactly one character:
                    // "_" on "abc_def" gives "def", and "::" on "a::b" gives ":b".
                    case SubStringByCharsSuffix:
                        String splitStr = String.valueOf(keyPathValues.get(pathKey));
                        String originalStr = String.valueOf(((JSONObject) current).get(paths.get(i)));
                        current = originalStr.substring(originalStr.indexOf(splitStr)+1);
                        break;
                    // Tries each comma-separated candidate in turn: a key present in the current
                    // object, or an index below the current array's length, is read as a string
                    // and ends the loop. If none matches, the pass for the last candidate sets the
                    // default; candidates "0,1" on an empty array give the default.
                    case GetValueFrom:
                        JSONObject obj = (JSONObject)keyPathValues.get(pathKey);
                        String indexOrKey = obj.getString("indexOrKey");
                        String defaultValue = obj.optString("defaultValue");
                        String[] indexOrKeys = indexOrKey.split(",");
                        for(int j = 0; j < indexOrKeys.length; j++)
                        {
                            indexOrKey = indexOrKeys[j];
                            if(current instanceof JSONObject && ((JSONObject) current).has(indexOrKey))
                            {
                                current = ((JSONObject)current).optString(indexOrKey,defaultValue);
                                prevArray = false;
                                break;
                            }
                            else if(current instanceof JSONArray && ((JSONArray)current).length() > Integer.valueOf(indexOrKey))
                            {
                                current = ((JSONArray)current).optString(Integer.valueOf(indexOrKey),defaultValue);
                                break;
                            }
                            else if(j == indexOrKeys.length -1)
                            {
                                current = defaultValue;
                                prevArray = false;
                            }
                        }
                        break;
                    // Parses a UTC date-time of the form yyyy-MM-dd'T'HH:mm:ss into epoch
                    // milliseconds as text; parse reads from the start of the string and can
                    // ignore trailing characters such as a zone suffix. Unparseable text leaves
                    // the original value, and a JSON null field gives JSONObject.NULL.
                    case DateToMillis:
                        Object date = ((JSONObject) current).get(paths.get(i));
                        current = JSONObject.NULL;
                        try {
                            if(date != null && date != JSONObject.NULL) {
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date date1 = format.parse(date.toString());
                                current = String.valueOf(date1.getTime());
                            }
                        } catch (Exception e) {
                            current = date;
                        }
                        break;
                    case DaysSince:
                        // Whole days from the date (ISO date-time or epoch milliseconds) to now; a
                        // missing or null date gives JSONObject.NULL.
                        Object since = ((JSONObject) current).opt(paths.get(i));
                        // Integer division by 86400000, the milliseconds in a day, truncates, so a
                        // time 36 hours ago gives 1 and a time in the future gives zero or a
                        // negative count.
                        current = (since == null || since == JSONObject.NULL) ? JSONObject.NULL
                                : (System.currentTimeMillis() - new DateTime(StringUtils.isNumeric(since.toString()) ? (Object) Long.valueOf(since.toString()) : since.toString(), DateTimeZone.UTC).getMillis()) / 86400000L;
                        break;
                    // Joins string elements with ", ", so ["a","b"] gives "a, b". The array is
                    // current after an array step, otherwise the named field; an empty array gives
                    // JSONObject.NULL because the loop never runs.
                    case JSONArrayToString:
                        JSONArray array;
                        if(prevArray != null && prevArray) {
                            array = (JSONArray) current;
                        }
                        else {
                                array = (JSONArray) ((JSONObject) current).get(paths.get(i));
                        }
                        current = JSONObject.NULL;
                        for (int l = 0; l < array.length(); l++) {
                            if(current.equals(JSONObject.NULL))
                                current = "";
                            current = current +(array.getString(l));
                            if(l < array.length() - 1) {
                                current = current +(", ");
                            }
                        }
                        prevArray = false;
                        break;
                    // Ignores the input and yields Boolean true.
                    case DefaultTrue:
                        current = true;
                        break;
                    // Classifies a group object from mailEnabled, securityEnabled and groupTypes,
                    // all of which must exist or the key becomes null. A "Unified" entry gives
                    // UnifiedGroup and a "DynamicMembership" entry without security gives
                    // DynamicDistributionList, a later match overriding an earlier one; otherwise
                    // security with mail gives MailEnabledSecurity, security alone Security, and
                    // neither DistributionList, the inner breaks leaving the switch.
                    case GroupType:
                        boolean typeFound = false;
                        boolean mailEnabled = ((JSONObject) current).getBoolean("mailEnabled");
                        boolean securityEnabled = ((JSONObject) current).getBoolean("securityEnabled");
                        JSONArray groupTypes = ((JSONObject) current).getJSONArray("groupTypes");
                        for (int type = 0; type < groupTypes.length(); type++) {
                            if ("Unified".equals(groupTypes.getString(type))) {
                                current = "UnifiedGroup";
                                typeFound = true;
                            }
                            if ("DynamicMembership".equals(groupTypes.getString(type)) && !securityEnabled) {
                                current = "DynamicDistributionList";
                                typeFound = true;
                            }
                        }
                        if(!typeFound) {
                            if (securityEnabled) {
                                if(mailEnabled) {
                                    current =  "MailEnabledSecurity";
                                    break;
                                }
                                current = "Security";
                                break;
                            }
                            current = "DistributionList";
                        }

                        break;
                    // Reads the named field with "Group" as the fallback when it is absent, and
                    // maps "Member" in any letter case to "User"; other values pass through
                    // unchanged.
                    case MemberType:
                        current = ((JSONObject) current).optString(paths.get(i), "Group");
                        if("Member".equalsIgnoreCase(current.toString()))
                            current = "User";
                        break;
                    // Replaces an array with its length as text, so [a,b,c] gives "3", and clears
                    // the array flag.
                    case Count:
                        current = String.valueOf(((JSONArray)current).length());
                        prevArray = false;
                        break;
                    // Segment "key:value" keeps object elements whose key, read as text, equals
                    // value, with a missing key reading as "-"; non-object elements are kept when
                    // they equal the text before the colon. Example: "status:active" keeps
                    // {status:active} and drops {status:done}.
                    case Filter:
                        JSONArray arr = ((JSONArray) current);
                        pathText = paths.get(i).replace("&dot;", ".");
                        String keyValue[] = pathText.split(":");
                        JSONArray res = new JSONArray();
                        for(int temp=0; temp<arr.length(); temp++) {
                            if(arr.get(temp) instanceof JSONObject) {
                                if(((JSONObject)arr.get(temp)).optString(keyValue[0],"-").equals(keyValue[1])) {
                                    res.put(arr.get(temp));
                                }
                            }
                            else if(arr.get(temp).equals(keyValue[0])) {
                                res.put(arr.get(temp));
                            }
                        }
                        current = res;
                        prevArray = true;
                        break;
                    // Looks up current's text in the object literal and keeps that text when there
                    // is no entry: with {"a":"Alpha"}, "a" becomes "Alpha" and "b" stays "b".
                    case GetEquiValentFrom:
                        pathText = paths.get(i).replace("&dot;", ".");
                        JSONObject object = new JSONObject(pathText);
                        current = object.optString(current.toString(),current.toString());
                        break;
                    // Reads the array from a top-level input field and returns whatever
                    // JSONUtil.hasObject reports for current in it.
                    case In:
                        JSONArray arr1 = data.getJSONArray(paths.get(i));
                        current = com.calvodex.ads.fw.util.JSONUtil.hasObject(arr1,current);
                        break;
                    // Appends the text of a top-level input field; optString makes a missing field
                    // append an empty string.
                    case ConcatStringValue:
                        pathText = paths.get(i).replace("&dot;", ".");
                        current = current.toString().concat(data.optString(pathText));
                        break;
                    // Deletes a top-level field from the input and returns the skip marker, so
                    // transform writes nothing for this key.
                    case RemoveKey:
                        pathText = paths.get(i).replace("&dot;", ".");
                        data.remove(pathText);
                        current = NOT_FOUND;
                        break;
                    // Segment "pattern,template": every regex match of pattern inside template is
                    // replaced by current's text, which quoteReplacement keeps literal even if it
                    // holds "$" or "\". Example: "ID,user-ID" with current 42 gives "user-42".
                    case ReplaceIn:
                        pathText = paths.get(i).replace("&dot;", ".");
                        String[] parts = pathText.split(",");
                        current = parts[1].replaceAll(parts[0],Matcher.quoteReplacement(current.toString()));
                        break;
                    // Splits only at the first comma, so the rest may be an object literal
                    // containing commas: "id,{"kind":"user"}" with current 7 gives
                    // {"kind":"user","id":"7"}. The result is a Gson JsonObject parsed anew on
                    // each call.
                    case PutInJsonObject:
                        pathText = paths.get(i).replace("&dot;", ".");
                        int firstIndex = pathText.indexOf(",");
                        String key = pathText.substring(0,firstIndex);
                        JsonObject jsonObject = parser.parse(pathText.substring(firstIndex+1)).getAsJsonObject();
                        jsonObject.addProperty(key,current.toString());
                        current = jsonObject;
                        break;
                    // Parses the segment as an array literal and appends current, as itself if it
                    // is already a Gson element such as PutInJsonObject's result, or as its text
                    // otherwise.
                    case PutInJsonArray:
                        pathText = paths.get(i).replace("&dot;", ".");
                        JsonArray jsonArray = parser.parse(pathText).getAsJsonArray();
                        if(current instanceof JsonElement)
                            jsonArray.add((JsonElement) current);
                        else
                            jsonArray.add(current.toString());
                        current = jsonArray;
                        break;
                    // Segment "field,literal": copies current's field as a string into the parsed
                    // object under the same name; the split cuts at every comma, so the literal
                    // must contain none.
                    case MoveToJsonObject:
                        pathText = paths.get(i).replace("&dot;", ".");
                        parts = pathText.split(",");
                        jsonObject = parser.parse(parts[1]).getAsJsonObject();
                        jsonObject.addProperty(parts[0],((JSONObject) current).getString(parts[0]));
                        current = jsonObject;
                        break;
                    // Segment "source,target,literal": copies current's source field into the
                    // literal under the target name, so "mail,email,{}" gives an object with only
                    // an email property.
                    case MoveToJsonObjectInNewKey:
                        pathText = paths.get(i).replace("&dot;", ".");
                        parts = pathText.split(",");
                        jsonObject = parser.parse(parts[2]).getAsJsonObject();
                        jsonObject.addProperty(parts[1],((JSONObject) current).getString(parts[0]));
                        current = jsonObject;
                        break;
                    // The time steps treat an all-digit field as epoch milliseconds and other text
                    // as an ISO date-time, both read in UTC; 3600000 gives hour 1.
                    case HourOfDay:
                        String dateText = ((JSONObject) current).getString(paths.get(i));
                        DateTime hourOfDay = new DateTime(StringUtils.isNumeric(dateText)?Long.valueOf(Long.parseLong(dateText)):dateText, DateTimeZone.UTC);
                        current = hourOfDay.getHourOfDay();
                        break;
                    // Joda numbering runs from 1 for Monday to 7 for Sunday.
                    case DayOfWeek:
                        String weekStr = ((JSONObject) current).getString(paths.get(i));
                        DateTime dayOfWeek = new DateTime(StringUtils.isNumeric(weekStr)?Long.valueOf(Long.parseLong(weekStr)):weekStr, DateTimeZone.UTC);
                        current = dayOfWeek.getDayOfWeek();
                        break;
                    // Minutes since midnight UTC, from 0 to 1439; 5400000 milliseconds gives 90.
                    case MinuteOfDay:
                        String minStr = ((JSONObject) current).getString(paths.get(i));
                        DateTime MinuteOfDay = new DateTime(StringUtils.isNumeric(minStr)?Long.valueOf(Long.parseLong(minStr)):minStr, DateTimeZone.UTC);
                        current = MinuteOfDay.getMinuteOfDay();
                        break;
                    // Plain key step, used for GetObject: restores dots in the name, then indexes
                    // the array when the previous step left one, otherwise reads the object field;
                    // a missing field throws and the key becomes null.
                    default:
                        pathText = paths.get(i).replace("&dot;", ".");
                        if(prevArray != null && prevArray) {
                            current = ((JSONArray)current).get(Integer.valueOf(pathText));
                        }
                        else {
                            current = ((JSONObject) current).get(pathText);
                        }
                        prevArray = false;
                        break;
                }

            }
            return current;
        } catch (JSONException e) {
            return null;
        }
    }

    // Marker returned when a key's value should not be written to the result
    private static final Object NOT_FOUND = new Object();

    /**
     * Operations chosen by setPath and dispatched in getValue's switch; the integer passed to each
     * constant is only returned by getType and plays no part in dispatch within this class.
     */
    public enum Type {
        JSONArray(1),
        JSONObject(2),
        GetObject(3),
        ExtractToJSONArray(4),
        ExtractArrayToArray(5),
        ExtractArrayToObject(6),
        InvertBoolean(8),
        HTMLtoString(9),
        GreaterEqual(10),
        Greater(11),
        Less(12),
        LessEqual(13),
        Equal(14),
        NotEqual(15),
        Add(16),
        Subtract(17),
        AppendToStart(18),
        AppendToEnd(19),
        AppendKeys(20),
        SetValue(21),
        SubString(22),
        ExtractToJSONArrayConcatKeys(23),
        JSONObjectConcatKeys(24),
        Empty(25),
        NotEmpty(26),
        Contains(27),
        NotContains(28),
        SubStringByCharsPrefix(29),
        GetValueFrom(30),
        DaysSince(31),
        JSONArrayToString(32),
        DefaultTrue(33),
        DateToMillis(34),
        ShiftNestedValuesToOriginalObject(35),
        GroupType(36),
        Count(37),
        Filter(38),
        MemberType(39),
        SubStringByCharsSuffix(40),
        GetEquiValentFrom(41),
        ArrayObjectsToObject(42),
        SubtractValues(43),
        AddValues(44),
        In(45),
        ConcatStringValue(46),
        RemoveKey(47),
        ReplaceIn(48),
        PutInJsonObject(49),
        PutInJsonArray(50),
        MoveToJsonObject(51),
        MoveToJsonObjectInNewKey(52),
        DayOfWeek(53),
        HourOfDay(54),
        MinuteOfDay(55);



        int type;
        Type(int type) {
            this.type = type;
        }
        /**
         * Returns the code given in the constant's declaration, for example 38 for Filter.
         */
        public int getType() {
            return type;
        }
    }
}
