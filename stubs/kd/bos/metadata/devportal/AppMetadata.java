// Stand-in for the platform's kd.bos.metadata.devportal.AppMetadata: the designer metadata of an app (its menus).
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {

    private final List<AppMenuElement> appMenus = new ArrayList<>();

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }
}
