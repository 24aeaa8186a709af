/*
 * Carries the form id that converters share and collects error messages in a list created in each
 * constructor; the no-argument constructor leaves the form id null.
 */
package kd.bos.nocode.restapi.service.save.service.convert;

import java.util.ArrayList;
import java.util.List;

public class FormatConverterContext {

    private String formId;
     private List<String> errorInfos ;

    public FormatConverterContext() {
        errorInfos = new ArrayList<String>(16);
    }
    
    public FormatConverterContext(String formId){
    	this.formId = formId;
    	errorInfos = new ArrayList<String>(16);
    }

    public String getFormId() {
        return  this.formId;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getErrorInfos() {
        return this.errorInfos;
    }

    public void addErrorInfo(String errorInfo){
        errorInfos.add(errorInfo);
    }
}
