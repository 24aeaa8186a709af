// Stand-in for the platform's kd.bos.inte.api.IInteService: a user's date and time formats.
package kd.bos.inte.api;

import java.util.List;
import java.util.Map;

public interface IInteService {
    String getDateFormat(Long userId);

    Map<String, String> getTimeFormat(Long userId);

    List<EnabledLang> getMultiLangEnabledLang();
}
