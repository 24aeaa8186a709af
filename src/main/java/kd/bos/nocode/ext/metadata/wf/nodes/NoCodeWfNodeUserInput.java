/*
 * User-input process node whose only added setting is the list of users who fill it in; the audit
 * node also reuses InputUser.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

/**
 * 流程中的用户填写节点
 */
public class NoCodeWfNodeUserInput extends NoCodeWfNode {

    /**
     * Created empty, so getInputUser is non-null for models that leave it out.
     */
    private InputUser inputUser = new InputUser();

    public InputUser getInputUser() {
        return inputUser;
    }

    public void setInputUser(InputUser inputUser) {
        this.inputUser = inputUser;
    }

    /**
     * 填写人
     */
    public static class InputUser {

        /** 人员（用户id） */
        private List<String> person = new ArrayList<>();

        public List<String> getPerson() {
            return person;
        }

        public void setPerson(List<String> person) {
            this.person = person;
        }
    }
}
