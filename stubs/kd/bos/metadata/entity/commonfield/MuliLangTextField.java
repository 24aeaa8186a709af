// Stand-in for the platform's kd.bos.metadata.entity.commonfield.MuliLangTextField: text by language, kept in <table>_L.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.MuliLangTextProp;

public class MuliLangTextField extends Field<MuliLangTextProp> implements IDBField {

    private boolean gl;
    private boolean encrypt;
    private String encryptFieldName;
    private boolean privacyField;

    @Override
    public MuliLangTextProp createDynamicProperty() {
        return new MuliLangTextProp();
    }

    /** Also kept in the main table (the general-language copy). */
    public boolean isGL() {
        return gl;
    }

    public void setGL(boolean gl) {
        this.gl = gl;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public String getEncryptFieldName() {
        return encryptFieldName;
    }

    public void setEncryptFieldName(String encryptFieldName) {
        this.encryptFieldName = encryptFieldName;
    }

    public boolean isPrivacyField() {
        return privacyField;
    }

    public void setPrivacyField(boolean privacyField) {
        this.privacyField = privacyField;
    }
}
