// Stand-in for the platform's kd.bos.servicehelper.inte.InteServiceHelper: the international settings service.
package kd.bos.servicehelper.inte;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteServiceImpl;

public class InteServiceHelper {

    public static List<EnabledLang> getMultiLangEnabledLang() {
        return new IInteServiceImpl().getMultiLangEnabledLang();
    }
}
