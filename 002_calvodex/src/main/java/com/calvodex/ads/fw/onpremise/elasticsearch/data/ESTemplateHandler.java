/*
 * Builds an Elasticsearch put-index-template request from an XML template element.
 * getTemplateRequest reads the template name, then gathers normalizers, index settings and
 * analyzers into one settings map. That map is split so shard, replica and result-window values
 * stay at the top and the rest go under "analysis". Each mapping element's fields, dynamic
 * mappings and dynamic templates pass through getMappingProperties, which recurses for nested,
 * object and multi-field children. The results accumulate in the private Mapping builder, whose
 * getMapping supplies the body added per type. Every DOM lookup goes through getChildrens, which
 * keeps only direct children.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ESTemplateHandler {

    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Required children are template-name and mappings, and a tokenizer for each analyzer; if one
     * is absent, get(0) throws IndexOutOfBoundsException. A present IndexSettings must carry
     * shards and replicas as integers, or parseInt throws NumberFormatException.
     */
    public static PutIndexTemplateRequest getTemplateRequest(Element template){

        PutIndexTemplateRequest templateRequest = new PutIndexTemplateRequest();

        String templateName = getChildrens(template, "template-name").get(0).getTextContent();

        // The name is lowercased, so "AuditLog" is registered as "auditlog".
        templateRequest.name(templateName.toLowerCase());

        Map<String, Object> settings = null;

        // settings stays null unless normalizers, IndexSettings or analyzers exist; with none of
        // them the request gets no settings at all.
        if (getChildrens(template, "normalizers").size() > 0) {

            settings = new HashMap<>();

            ArrayList<Element> normalizers = getChildrens(getChildrens(template, "normalizers").get(0), "normalizer");

            Map<String, Object> normMap = new HashMap<>();

            for (Element normalizer : normalizers) {

                Map<String, Object> normObj = new HashMap<>();

                normObj.put("type", normalizer.getAttribute("type"));

                if (getChildrens(normalizer, "filters").size() > 0) {

                    ArrayList<Element> filters = getChildrens(getChildrens(normalizer, "filters").get(0), "filter");
                    if (filters.size() > 0) {
                        StringBuilder filterBuilder = new StringBuilder();
                        for (Element filter : filters) {
                            // Names are joined with commas and the trailing comma is cut: filters
                            // a and b give "a,b".
                            filterBuilder.append(filter.getAttribute("name")).append(",");
                        }
                        normObj.put("filter", filterBuilder.substring(0,filterBuilder.length()-1));
                    }
                }
                // A later normalizer with the same name replaces an earlier one in normMap.
                normMap.put(normalizer.getAttribute("name"), normObj);
            }
            settings.put("normalizer", normMap);
        }

        if (getChildrens(template, "IndexSettings").size() > 0) {

            if(settings==null){
                settings = new HashMap<>();
            }

            ArrayList<Element> indexSettings = getChildrens(template, "IndexSettings");

            // Only the first IndexSettings child is read; any further ones are ignored.
            Integer shards = Integer.parseInt(indexSettings.get(0).getAttribute("shards"));

            Integer replicas = Integer.parseInt(indexSettings.get(0).getAttribute("replicas"));

            if (indexSettings.get(0).hasAttribute("max_result_window")){

                settings.put("max_result_window",Integer.parseInt(indexSettings.get(0).getAttribute("max_result_window")));

            }

            if (indexSettings.get(0).hasAttribute("max_inner_result_window")){

                settings.put("max_inner_result_window",Integer.parseInt(indexSettings.get(0).getAttribute("max_inner_result_window")));
            }

            settings.put("number_of_shards", shards);

            settings.put("number_of_replicas", replicas);

        }

        if (getChildrens(template, "analyzers").size() > 0){
            if(settings==null){
                settings = new HashMap<>();
            }
            Map<String,Object> analyzersMap = new HashMap<>();

            ArrayList<Element> analyzers = getChildrens(getChildrens(template,"analyzers").get(0),"analyzer");

            for(Element analyzer : analyzers){

                Map<String, Object> analyzerMap = new HashMap<>();

                String analyzerName = analyzer.getAttribute("name");

                analyzerMap.put("type",analyzer.getAttribute("type"));

                if(getChildrens(analyzer,"character-filters").size()>0){

                    ArrayList<Element> characterFilters = getChildrens(getChildrens(analyzer,"character-filters").get(0),"character-filter");

                    StringBuilder filterBuilder = new StringBuilder();

                    for(Element  characterFilter : characterFilters){

                        filterBuilder.append(characterFilter.getAttribute("name")).append(",");
                    }

                    // With an empty character-filters element the builder is empty, so the key is
                    // only put when it has content; the token-filters block below does the same.
                    if(filterBuilder.length()>0) {
                        analyzerMap.put("char_filter",filterBuilder.substring(0,filterBuilder.length()-1));
                    }
                }

                // The tokenizer child is mandatory per analyzer, unlike the two optional filter
                // lists.
                analyzerMap.put("tokenizer",getChildrens(analyzer,"tokenizer").get(0).getAttribute("name"));

                if(getChildrens(analyzer,"token-filters").size()>0){

                    ArrayList<Element> tokenFilters = getChildrens(getChildrens(analyzer,"token-filters").get(0),"token-filter");

                    StringBuilder filterBuilder = new StringBuilder();

                    for(Element tokenFilter : tokenFilters){

                        filterBuilder.append(tokenFilter.getAttribute("name")).append(",");

                    }

                    if(filterBuilder.length()>0) {
                        analyzerMap.put("filter",filterBuilder.substring(0,filterBuilder.length()-1));
                    }

                }

                // Analyzers sharing a name overwrite each other, the last one kept.
                analyzersMap.put(analyzerName, analyzerMap);

            }
            settings.put("analyzer",analyzersMap);
        }

        // Shard, replica and result-window entries stay at index level; the other collected
        // entries are wrapped under the single key "analysis" in the settings.
        if(settings!=null) {
            Map<String, Object> analysis = new HashMap<>();
            for (String key : new String[]{"number_of_shards", "number_of_replicas", "max_result_window", "max_inner_result_window"}) {
                if (settings.containsKey(key)) {
                    analysis.put(key, settings.remove(key));
                }
            }
            // Example: shards 1, replicas 0 and one analyzer give {number_of_shards:1,
            // number_of_replicas:0, analysis:{analyzer:{...}}}; with only IndexSettings present
            // nothing is left, so no analysis key is added.
            if (!settings.isEmpty()) {
                analysis.put("analysis", settings);
            }
            templateRequest.settings(analysis);

        }


        // Each mapping needs a fields child, and its type attribute becomes the key the mapping
        // body is registered under.
        ArrayList<Element> mappings = getChildrens(getChildrens(template, "mappings").get(0), "mapping");

        for (Element mapping : mappings) {

            String type = mapping.getAttribute("type");
            ArrayList<Element> fields = getChildrens(getChildrens(mapping, "fields").get(0), "field");
            ArrayList<Element> dynamicMappings = null;
            ArrayList<Element> dynamicElements = null;

            ArrayList<Element> dynamicMappingsNode = getChildrens(mapping, "dynamic-mappings");
            if(dynamicMappingsNode.size() > 0) {
                dynamicMappings = getChildrens(dynamicMappingsNode.get(0),"dynamic-mapping");
            }

            ArrayList<Element> dynamicElementsNode = getChildrens(mapping, "dynamic-templates");
            if(dynamicElementsNode.size() > 0) {
                dynamicElements = getChildrens(dynamicElementsNode.get(0), "dynamic-template");
            }

            Mapping fieldMappings = getMappingProperties(fields, dynamicMappings, dynamicElements);
            templateRequest.mapping(type, fieldMappings.getMapping());

        }

        // create(true) makes Elasticsearch reject the request when a template of that name already
        // exists instead of replacing it.
        templateRequest.create(true);

        return templateRequest;

    }

    /**
     * getElementsByTagName searches all descendants, so the parent check keeps only direct
     * children; fields inside a nested field are therefore not returned for the outer fields
     * element. Returns an empty list when nothing matches.
     */
    public static ArrayList<Element> getChildrens (Element parentElement, String tagName) {
        ArrayList<Element> childrens = new ArrayList<>();
        NodeList nodeList = parentElement.getElementsByTagName(tagName);
        for (int i = 0; i < nodeList.getLength(); i++) {
            if(nodeList.item(i).getParentNode().isSameNode(parentElement))
                childrens.add((Element) nodeList.item(i));
        }
        return childrens;
    }

    /**
     * Nested and multi-field children recurse with null dynamic lists. An exception is logged and
     * the partly filled Mapping is returned, so fields after the failing one are dropped.
     */
    private static Mapping getMappingProperties(ArrayList<Element> fields, ArrayList<Element> dynamicMappings, ArrayList<Element> dynamicElements){

        Mapping mappingObject = new Mapping();

        try {

            for (int i = 0; i < fields.size(); i++) {

                Element field = fields.get(i);
                String name = "";
                String type = "";
                NamedNodeMap attributeMap = field.getAttributes();
                Map<String, Object> mappingParameters = null;
                Mapping nestedFieldsMapping = null;
                Mapping multiFieldsMapping = null;

                // Attribute names are compared case-insensitively; name and type fill their own
                // slots. The multi-fields attribute only triggers reading a multi-fields child,
                // and its value is unused. Every other attribute is copied as a string parameter,
                // so index="false" becomes "index":"false".
                for (int j = 0; j < attributeMap.getLength(); j++) {

                    Node attribute = attributeMap.item(j);
                    String attributeName = attribute.getNodeName();
                    String attributeValue = attribute.getNodeValue();

                    if (attributeName.equalsIgnoreCase("name")) {
                        name = attributeValue;
                    } else if (attributeName.equalsIgnoreCase("type")) {
                        type = attributeValue;
                        // A nested or object field must contain a fields child, else get(0) throws
                        // and the outer catch ends the loop.
                        if (type.equalsIgnoreCase("nested") || type.equalsIgnoreCase("object")) {

                            ArrayList<Element> nestedFields = getChildrens(getChildrens(field, "fields").get(0), "field");
                            nestedFieldsMapping = getMappingProperties(nestedFields, null, null);
                        }
                    } else if (attributeName.equalsIgnoreCase("multi-fields")){

                        ArrayList<Element> multiFields = getChildrens(getChildrens(field,"multi-fields").get(0),"field");

                        multiFieldsMapping = getMappingProperties(multiFields,null, null );

                    } else {
                        if (mappingParameters == null) {
                            mappingParameters = new HashMap<>();
                        }
                        //Add all other attributes to a Map.
                        mappingParameters.put(attributeName, attributeValue);
                    }
                }

                // A field whose name repeats replaces the earlier entry in properties.
                mappingObject.addField(name, type, mappingParameters, nestedFieldsMapping, multiFieldsMapping);
            }

            if(dynamicMappings!=null){
                for(Element dynamicMapping: dynamicMappings){
                    String name = dynamicMapping.getAttribute("name");
                    String type = dynamicMapping.getAttribute("type");
                    String value = dynamicMapping.getAttribute("value");

                    // Only boolean-typed entries are applied, and parseBoolean yields true only
                    // for "true" in any case; other types are skipped.
                    if(type.equalsIgnoreCase("boolean")){
                        mappingObject.addDynamicMapping(name,Boolean.parseBoolean(value));
                    }
                }
            }

            if(dynamicElements!=null) {
                for (Element dynamicElement : dynamicElements) {
                    String name = dynamicElement.getAttribute("name");
                    String matchMappingType = dynamicElement.getAttribute("match_mapping_type");
                    String mappingType = dynamicElement.getAttribute("mapping_type");

                    mappingObject.addDynamicTemplate(name, matchMappingType, mappingType);
                }
            }

        } catch (Exception e){
            logger.log(Level.SEVERE,"Exception in ESTemplateIndexer.getMappingProperties: ", e);
        }

        return mappingObject;
    }

    /**
     * Holds one mapping body: properties keeps per-field objects, dynamicTemplates the template
     * list, and mappingObject the top-level map that also receives dynamic flags.
     */
    private static class Mapping {

        private Map<String, Object> properties = new HashMap<>();
        private ArrayList<Object> dynamicTemplates = new ArrayList<>();
        private Map<String, Object> mappingObject = new HashMap<>();

        /**
         * Starts from type, then merges extra parameters; nested children go under "properties"
         * and multi-fields under "fields". Example: name host, type keyword, index false gives
         * host:{type:"keyword", index:"false"}.
         */
        void addField(String fieldName, String fieldType, Map mappingParameters, Mapping nestedFieldMapping, Mapping multiFields) {

            try {

                Map<String, Object> fieldObject = new HashMap<>();
                fieldObject.put("type", fieldType);

                if (mappingParameters != null) {
                    fieldObject.putAll(mappingParameters);
                }


                if (nestedFieldMapping != null) {
                    fieldObject.put("properties", nestedFieldMapping.properties);
                }


                if (multiFields != null) {
                    fieldObject.put("fields", multiFields.properties);
                }


                properties.put(fieldName, fieldObject);

            }catch (Exception e){
                logger.log(Level.INFO , "Exception in ESTemplateHandler Mapping : ",e);
            }

        }

        void addDynamicMapping(String fieldName, Object fieldValue){
            mappingObject.put(fieldName,fieldValue);
        }

        /**
         * Appends one entry shaped {name:{match_mapping_type:..., mapping:{type:...}}}, keeping
         * list order as declared.
         */
        void addDynamicTemplate(String templateName, String matchMappingType, String mappingType){
            Map<String, Object> dynamicTemplateObj = new HashMap<>();
            Map<String, Object> mappingObj = new HashMap<>();
            Map<String, Object> mappingTypeObj = new HashMap<>();

            mappingTypeObj.put("type", mappingType);
            mappingObj.put("match_mapping_type", matchMappingType);
            mappingObj.put("mapping", mappingTypeObj);
            dynamicTemplateObj.put(templateName, mappingObj);
            dynamicTemplates.add(dynamicTemplateObj);
            logger.info(dynamicTemplateObj.toString());
        }

        /**
         * Writes properties and dynamic_templates into mappingObject in place and returns that
         * same map, so dynamic flags sit beside them; dynamic_templates is added even when the
         * list is empty.
         */
        Map<String, Object> getMapping(){
            mappingObject.put("properties",properties);
            mappingObject.put("dynamic_templates",dynamicTemplates);

            return mappingObject;
        }

    }

}
