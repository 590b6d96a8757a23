/*
 * Checks a map of input values against a set of rules and, when given, against a list of allowed
 * values per attribute. validate hands every rule the resource bundle and lets it add error text
 * to one shared set. It then adds any allowed-value errors and returns them all joined with
 * commas, or null when there are none. Because the errors sit in a HashSet, duplicates collapse
 * and their order is not fixed.
 */
package com.calvodex.o365.server.management.input.validation;

import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.rules.Rule;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates UI Input
 */
public class InputValidator {

    private Set<Rule> rules;
    private ADSResourceBundle rb;
    /**
     * Maps an attribute name to its allowed values; null turns the allowed-value check off.
     */
    TreeMultimap<String,String> attribVsFeasibleVals;
    
    public InputValidator(Set<Rule> rules, TreeMultimap<String,String> attribVsFeasibleVals){
        this(rules,attribVsFeasibleVals,HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    public InputValidator(Set<Rule> rules, TreeMultimap<String,String> attribVsFeasibleVals, ADSResourceBundle rb){
        this.rules = rules;
        this.rb = rb;
        this.attribVsFeasibleVals = attribVsFeasibleVals;
    }
    
    /**
     * The single-rule form always uses the default resource bundle.
     */
    public InputValidator(Rule rule, TreeMultimap<String,String> attribVsFeasibleVals){
        this.rules = new HashSet<>();
        rules.add(rule);
        this.rb = HDTAuthHandler.getDefaultADSResourceBundle();
        this.attribVsFeasibleVals = attribVsFeasibleVals;
    }
    
    public String validate(Map<String, Object> input){
        HashSet<String> errors = new HashSet<>();
        boolean validated;
        for(Rule rule: rules){
            rule.setRb(rb);
            validated = rule.validate(input,errors);
            // The errors set is shared across rules, so this generic key is added only when a
            // failing rule left no message and no earlier rule added one either.
            if(!validated && errors.size() == 0){
                errors.add("o365.mgmt.error_msg.error.invalid_attrib_set");
            }
        }
        errors.addAll(checkAgainstFeasibleValues(input));
        if(errors.size() > 0){
            return StringUtils.join(errors,",");
        }
        return null;
    }
    
    public HashSet<String> checkAgainstFeasibleValues(Map<String, Object> obj){
        HashSet<String> errors = new HashSet<>();
        
        if(attribVsFeasibleVals == null){
            return errors;
        }
        Iterator<Map.Entry<String, Object>> it = obj.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,Object> entry = it.next();
            String key = entry.getKey();
            if(attribVsFeasibleVals.containsKey(key)){
                Set<String> set = attribVsFeasibleVals.get(key);
                // Each value must be a String, or this throws. A value such as "a,b" is split, and
                // every part must be allowed; the first miss adds one error for that key and
                // stops.
                String vals[] = ((String)entry.getValue()).split(",");
                for(String val:vals){
                    if(!set.contains(val)){
                        errors.add(getFeasibleValueError(key));
                        break;
                    }
                }
            }
        }
        return errors;
    }
    
    private String getFeasibleValueError(String key){
        String vals[] = attribVsFeasibleVals.get(key).toArray(new String[0]);
        StringBuilder among = new StringBuilder();
        
        // More than five allowed values give a shorter message naming only the key. Otherwise
        // TreeMultimap keeps the values sorted, so High, Low and Normal are listed as "High,Low or
        // Normal", with the word "or" taken from the bundle.
        if(vals.length > 5){
            return String.format(rb.getString("o365.mgmt.error_msg.error.incorrect_value"), key);
        }
        
        for(int i=0; i<vals.length; i++){
            among.append(vals[i]);
            if(i != vals.length-1){
                if(i == vals.length-2){ // use the translation value for the word 'or' here
                    among.append(" ").append(rb.getString("o365.common.text.or")).append(" ");
                }
                else{
                    among.append(",");
                }
            }
        }
        
        return String.format(rb.getString("o365.mgmt.error_msg.error.invalid_value_multi_value"), among.toString(), key);
    }
    
}
