/*
 * Reads index template definitions from an XML file and sends each one to the Elasticsearch
 * cluster through ESIndexer. checkForUnindexedTemplates parses the file and, for each selected
 * template element, builds a JSON body with settings, analysis, mappings and index_patterns.
 * getMappingProperties turns field elements into ESIndexer.Mapping objects, calling itself for
 * nested, object and multi-field children. getChildrenNodes limits every lookup to direct
 * children. With update set, templates are sent even when they already exist, and each mapping is
 * also pushed to every index pattern; updateReplicaSettings separately changes the replica count
 * of existing indices.
 */
package com.calvodex.rmp.es;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.UpdateDynamicSettings;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ESTemplateIndexer {

	private static Logger logger = LogWriter.elasticsearch;
	/**
	 * The path is resolved once when the class loads, but the file itself is parsed again on every
	 * checkForUnindexedTemplates call.
	 */
	private static final String TEMPLATE_FILE = RmpPaths.RMP_ROOT_DIR + File.separator + "conf" + File.separator + "es" + File.separator + "templates.xml";
	
	/**
	 * Attribute names are matched case-insensitively. For example, <field name="host"
	 * type="keyword" ignore_above="256"/> gives name host, type keyword and parameters
	 * {"ignore_above":"256"}, with the value kept as a string. Any exception is logged, and the
	 * fields added before the failure are still returned.
	 */
	private static ESIndexer.Mapping getMappingProperties(ArrayList<Element> fields) {
		ESIndexer.Mapping mappingObject = new ESIndexer.Mapping();
		try {
			for(int i = 0; i < fields.size(); i++) {
				Element field = fields.get(i);
				String name = "";
				String type = "";
				NamedNodeMap attributeMap = field.getAttributes();
				JSONObject mappingParameters = null;
				ESIndexer.Mapping nestedFieldsMapping = null;
				ESIndexer.Mapping multiFieldsMapping = null;
				for(int j = 0; j < attributeMap.getLength(); j++) {
					Node attribute = attributeMap.item(j);
					String attributeName = attribute.getNodeName();
					String attributeValue = attribute.getNodeValue();
					if(attributeName.equalsIgnoreCase("name")) {
						name = attributeValue;
					} else if(attributeName.equalsIgnoreCase("type")) {
						type = attributeValue;
						// Only these two types read a direct <fields> child. A missing child makes
						// get(0) throw, which ends the loop for all remaining sibling fields.
						if(type.equalsIgnoreCase("nested") || type.equalsIgnoreCase("object")) {
				    		ArrayList<Element> nestedFields = getChildrenNodes(getChildrenNodes(field, "fields").get(0), "field");
							nestedFieldsMapping = getMappingProperties(nestedFields);
				    	}
					} else if(attributeName.equalsIgnoreCase("multi-fields")) {
						ArrayList<Element> multiFields = getChildrenNodes(getChildrenNodes(field, "multi-fields").get(0), "field");
						multiFieldsMapping = getMappingProperties(multiFields);
					} else {
						// Every unrecognised attribute of a field is collected as a mapping
						// parameter.
						if(mappingParameters == null) {
							mappingParameters = new JSONObject();
						}
						mappingParameters.put(attributeName, attributeValue);
					}
				}
				// addField is called once per field element, even when no name or type attribute
				// was given; both then stay as empty strings.
				mappingObject.addField(name, type, mappingParameters, nestedFieldsMapping, multiFieldsMapping);
			}
		} catch (Exception e) {
			logger.severe("Exception in ESTemplateIndexer.getMappingProperties: " + LogWriter.getStackTrace(e));
		}
		return mappingObject;
	}
	
	/**
	 * A null name selects every template in the file, and false means existing templates are left
	 * alone.
	 */
	public static void checkForUnindexedTemplates() {
		checkForUnindexedTemplates(null, false);
	}
	
	public static void checkForUnindexedTemplates(boolean update) {
		checkForUnindexedTemplates(null, update);
	}
	
	/**
	 * A template is processed when its name matches (case-insensitively) or name is null, and it
	 * is either absent on the cluster or update is true. The existence query still runs when
	 * update is true, because it is evaluated first.
	 */
	public static void checkForUnindexedTemplates(String name, boolean update) {
		logger.info("API called: ESTemplateIndexer.checkForUnindexedTemplates");
		try {
			File file = new File(TEMPLATE_FILE);
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	// Do not resolve external entities or DTDs
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	factory.setExpandEntityReferences(false);
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	    	Document document = builder.parse(file);
	    	Element rootElement = document.getDocumentElement();
	    	ArrayList<Element> templates = getChildrenNodes(rootElement, "template");
	    	for(int i = 0; i < templates.size(); i++) {
	    		JSONObject templateObject = new JSONObject();
	    		JSONObject settingsObject = new JSONObject();
	    		JSONObject analysisObject = null;
	    		JSONObject normalizerObject = null;
	    		JSONObject analyzerObject = null;
	    		Element template = templates.get(i);
	    		// Each template needs a template-name child. Without one, get(0) throws, and the
	    		// single outer catch skips this template and all later ones.
	    		String templateName = getChildrenNodes(template, "template-name").get(0).getTextContent();
	    		if((name == null || name.equalsIgnoreCase(templateName)) && (!(ESIndexer.templateExistsWithRetry(templateName)) || update)){
	    			ArrayList<Element> indexPatterns = getChildrenNodes(getChildrenNodes(template, "index-patterns").get(0), "index-pattern");
	    			JSONArray indexPatternArray = new JSONArray();
	    			ArrayList<String> mappingTypes = new ArrayList<>();
	    			ArrayList<ESIndexer.Mapping> mappingArrayList = new ArrayList<>();
		    		for(int j = 0; j < indexPatterns.size(); j++) {
		    			indexPatternArray.put(indexPatterns.get(j).getTextContent());
		    		}
		    		if(getChildrenNodes(template, "indexSettings").size() > 0) {
		    			ArrayList<Element> indexSettings = getChildrenNodes(template, "indexSettings");
		    			// With indexSettings present, both shards and replicas are required. A
		    			// missing attribute reads as an empty string, and parseInt then throws.
		    			Integer shards = Integer.parseInt((indexSettings.get(0).getAttribute("shards")));
		    			Integer replicas = Integer.parseInt((indexSettings.get(0).getAttribute("replicas")));
		    			if(indexSettings.get(0).hasAttribute("max_result_window")) {
		    				settingsObject.put("max_result_window", Integer.parseInt((indexSettings.get(0).getAttribute("max_result_window"))));
		    			}
		    			if(indexSettings.get(0).hasAttribute("max_inner_result_window")) {
		    				settingsObject.put("max_inner_result_window", Integer.parseInt((indexSettings.get(0).getAttribute("max_inner_result_window"))));
		    			}
		    			settingsObject.put("number_of_shards", shards);
		    			settingsObject.put("number_of_replicas", replicas);
		    		}
		    		// This produces analysis.normalizer as {name: {type, filter: [filter names]}}.
		    		// The filter key is written only when a filters element exists.
		    		if(getChildrenNodes(template, "normalizers").size() > 0) {
		    			analysisObject = new JSONObject();
		    			ArrayList<Element> normalizers = getChildrenNodes(getChildrenNodes(template, "normalizers").get(0), "normalizer");
		    			normalizerObject = new JSONObject();
		    			for(int j = 0; j < normalizers.size(); j++) {
		    				Element normalizer = normalizers.get(j);
			    			JSONObject temp = new JSONObject();
		    				String normalizerName = normalizer.getAttribute("name");
		    				String normalizerType = normalizer.getAttribute("type");
		    				temp.put("type", normalizerType);
		    				if(getChildrenNodes(normalizer, "filters").size() > 0) {
			    				ArrayList<Element> filters = getChildrenNodes(getChildrenNodes(normalizer, "filters").get(0), "filter");
				    			JSONArray filtersArray = new JSONArray();
				    			for(int k = 0; k < filters.size(); k++) {
				    				Element filter = filters.get(k);
				    				filtersArray.put(filter.getAttribute("name"));
				    			}
				    			temp.put("filter", filtersArray);
			    			}
			    			normalizerObject.put(normalizerName, temp);
			    		}
		    			analysisObject.put("normalizer", normalizerObject);
		    		}
		    		if(getChildrenNodes(template, "analyzers").size() > 0) {
		    			// Normalizers may already have created analysisObject, so both sections
		    			// share one analysis object.
		    			if(analysisObject == null) {
		    				analysisObject = new JSONObject();
		    			}
			    		ArrayList<Element> analyzers = getChildrenNodes(getChildrenNodes(template, "analyzers").get(0), "analyzer");
		    			analyzerObject = new JSONObject();
		    			for(int j = 0; j < analyzers.size(); j++) {
		    				Element analyzer = analyzers.get(j);
		    				JSONObject temp = new JSONObject();
			    			String analyzerName = analyzer.getAttribute("name");
			    			String analyzerType = analyzer.getAttribute("type");
			    			temp.put("type", analyzerType);
			    			if(getChildrenNodes(analyzer, "character-filters").size() > 0) {
					    		ArrayList<Element> characterFilters = getChildrenNodes(getChildrenNodes(analyzer, "character-filters").get(0), "character-filter");
				    			JSONArray filtersArray = new JSONArray();
				    			for(int k = 0; k < characterFilters.size(); k++) {
				    				Element characterFilter = characterFilters.get(k);
				    				filtersArray.put(characterFilter.getAttribute("name"));
				    			}
				    			temp.put("char_filter", filtersArray);
			    			}
				    		// Every analyzer needs a direct tokenizer child; only its name
				    		// attribute is sent.
				    		temp.put("tokenizer", getChildrenNodes(analyzer, "tokenizer").get(0).getAttribute("name"));
				    		if(getChildrenNodes(analyzer, "token-filters").size() > 0) {
				    			ArrayList<Element> tokenFilters = getChildrenNodes(getChildrenNodes(analyzer, "token-filters").get(0), "token-filter");
				    			JSONArray filtersArray = new JSONArray();
				    			for(int k = 0; k < tokenFilters.size(); k++) {
				    				Element tokenFilter = tokenFilters.get(k);
				    				filtersArray.put(tokenFilter.getAttribute("name"));
				    			}
				    			temp.put("filter", filtersArray);
				    		}
				    		analyzerObject.put(analyzerName, temp);
		    			}
		    			analysisObject.put("analyzer", analyzerObject);
		    		}
		    		if(analysisObject != null) {
		    			settingsObject.put("analysis", analysisObject);
		    		}
		    		// The settings key is left out entirely when the template defines no index
		    		// settings and no analysis.
		    		if(settingsObject.length() > 0) {
		    			templateObject.put("settings", settingsObject);
		    		}
		    		if(getChildrenNodes(template, "mappings").size() > 0) {
		    			ArrayList<Element> mappings = getChildrenNodes(getChildrenNodes(template, "mappings").get(0), "mapping");
		    			JSONObject mappingsObject = new JSONObject();
		    			for(int j = 0; j < mappings.size(); j++) {
		    				Element mapping = mappings.get(j);
		    				String type = mapping.getAttribute("type");
		    	    		// Each mapping needs a direct fields child. The Mapping's string form
		    	    		// is parsed back into JSON so it nests as an object and not as a
		    	    		// string.
		    	    		ArrayList<Element> fields = getChildrenNodes(getChildrenNodes(mapping, "fields").get(0), "field");
		    				ESIndexer.Mapping mappingObject = getMappingProperties(fields);
		    				mappingsObject.put(type, new JSONObject(mappingObject.toString()));
		    				// Mapping types and Mapping objects are stored in parallel lists.
		    				// Index j in one list always matches index j in the other.
		    				if(update) {
		    					mappingTypes.add(type);
		    					mappingArrayList.add(mappingObject);
		    				}
		    			}
		    			templateObject.put("mappings", mappingsObject);
		    		}
		    		templateObject.put("index_patterns", indexPatternArray);
		    		// The template is stored first, so that it covers indices created later. The
		    		// loop below then changes indices that already exist. For example, 2 mappings
		    		// and 3 patterns give 6 updateMapping calls, each passing the raw pattern
		    		// string as the index.
		    		ESIndexer.indexTemplateWithRetry(templateName, templateObject);
		    		for(int j = 0; j < mappingArrayList.size(); j++) {
		    			for(int k = 0; k < indexPatternArray.length(); k++) {
		    				ESIndexer.updateMapping(indexPatternArray.getString(k), mappingTypes.get(j), mappingArrayList.get(j));
		    			}
		    		}
		    		// A given name means a single template was requested, so scanning stops after
		    		// the first match is handled.
		    		if(name != null) {
		    			break;
		    		}
	    		}
	    	}
		} catch(Exception e) {
			// Because this catch sits outside the loop, one failure stops processing of every
			// template after it.
			logger.severe("Exception in ESTemplateIndexer.checkForUnindexedTemplates: " + LogWriter.getStackTrace(e));
		}
	}	
	
	// Returns only the direct children of parent with the given tag name
	private static ArrayList<Element> getChildrenNodes(Element parent,String tagname) {
	
		ArrayList<Element> firstLevelChildren = new ArrayList<Element>();
		
		// getElementsByTagName returns all matching descendants in document order, including those
		// inside nested fields. The parent check keeps only direct children, so an inner <fields>
		// of a nested field is never mistaken for the mapping's own.
		NodeList children = parent.getElementsByTagName(tagname);
		
		for (int i=0;i<children.getLength();i++){
			if(children.item(i).getParentNode().isSameNode(parent)) {
				firstLevelChildren.add((Element) children.item(i));
			}
		}
		return firstLevelChildren;
	}
	
	/**
	 * This sends {"index":{"number_of_replicas":replica}} to "_all", which changes existing
	 * indices but not the stored templates. Failures are only logged.
	 */
	public static void updateReplicaSettings(int replica) {
		logger.info("API called: ESTemplateIndexer.updateReplicaSettings");
		try {
			JSONObject replicaSetting = new JSONObject();
			// The replica count goes under an "index" object inside the settings body sent to the
			// cluster.
			replicaSetting.put("index", new JSONObject().put("number_of_replicas", replica));
			UpdateDynamicSettings.updateSettings("_all", replicaSetting);
		} catch(Exception e) {
			logger.severe("Exception in ESTemplateIndexer.updateReplicaSettings: " + LogWriter.getStackTrace(e));
		}
	}
	
}
