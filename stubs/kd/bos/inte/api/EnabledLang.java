// Stand-in for the platform's kd.bos.inte.api.EnabledLang: a language the tenant has enabled.
package kd.bos.inte.api;

public class EnabledLang {

    public String number;
    public String name;
    private final boolean isDefault;

    public EnabledLang(String number, String name, boolean isDefault) {
        this.number = number;
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getNumber() { return number; }
    public boolean getIsDefault() { return isDefault; }
}
