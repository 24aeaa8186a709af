/*
 * Carries a list of list statistic rows for validation; the @Valid on the list's element type
 * makes Bean Validation check each ListStatConfigBO in the list, not just the list.
 */
package kd.bos.nocode.restapi.bo;

import java.util.List;

import javax.validation.Valid;

public class ListStatValidateBO {

    private List<@Valid ListStatConfigBO> statRows;

    public ListStatValidateBO(List<ListStatConfigBO> statRows) {
        this.statRows = statRows;
    }

    public List<ListStatConfigBO> getStatRows() {
        return statRows;
    }

    public void setStatRows(List<ListStatConfigBO> statRows) {
        this.statRows = statRows;
    }

    @Override
    public String toString() {
        return "ListStatValidateBO{" +
                "statRows=" + statRows +
                '}';
    }

}
