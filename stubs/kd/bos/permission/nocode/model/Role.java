// Stand-in for the platform's kd.bos.permission.nocode.model.Role: a role of an app.
package kd.bos.permission.nocode.model;

public class Role {

    private String id;
    private String appId;
    private String name;
    private String description;
    private int sortCode;
    private RoleTypeEnum roleType = RoleTypeEnum.CUSTOM;
    private AppManageTypeEnum appManageType = AppManageTypeEnum.NONE;
    private AppUseTypeEnum appUseType = AppUseTypeEnum.NONE;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSortCode() {
        return sortCode;
    }

    public void setSortCode(int sortCode) {
        this.sortCode = sortCode;
    }

    public RoleTypeEnum getRoleType() {
        return roleType;
    }

    public void setRoleType(RoleTypeEnum roleType) {
        this.roleType = roleType;
    }

    public AppManageTypeEnum getAppManageType() {
        return appManageType;
    }

    public void setAppManageType(AppManageTypeEnum appManageType) {
        this.appManageType = appManageType;
    }

    public AppUseTypeEnum getAppUseType() {
        return appUseType;
    }

    public void setAppUseType(AppUseTypeEnum appUseType) {
        this.appUseType = appUseType;
    }

    /** 系统角色（roleType SYSTEM） */
    public boolean isSystem() {
        return getRoleType() == RoleTypeEnum.SYSTEM;
    }
}
