/*
 * Holds the logged-in user's profile values with getters and setters, and puts them into text
 * through replaceUserTags. Every string field starts non-empty-safe, as an empty string or
 * "anonymous", and isAnonymous depends only on the numeric id.
 */
package com.solrafen.snappii.config;

/**
 * The logged-in user as the backend's user document gives it (bound by Gson on these field names).
 * A user with an id of 0 or less is anonymous; EMPTY_USER stands for "nobody logged in".
 */
public class UserLoginInfo {

    public static final String ANONYMOUS_USER_TYPE = "anonymous";

    /**
     * One shared instance: with no user, replaceUserTags reads its fields, so "<user.userType>"
     * becomes "anonymous" rather than empty while the other tags become empty strings.
     */
    public static final UserLoginInfo EMPTY_USER = new UserLoginInfo();

    /**
     * Starts at 0, so a new instance counts as anonymous until setId gives a positive id.
     */
    private int id;
    private String name = "";
    private String email = "";
    private String memberId = "";
    private String userGuid = "";
    private String userType = ANONYMOUS_USER_TYPE;
    private String companyId = "";
    private String company = "";
    /**
     * There is no setter for this flag, so it stays false unless the instance is filled in another
     * way.
     */
    private boolean activated;
    private boolean externalSystemUser;

    public UserLoginInfo() {
    }

    /**
     * Replaces the user tags <user.userName>, <user.emailAddress>, <user.memberId>,
     * <user.userType>, <user.companyId> and <user.company> in the text; with no user they become
     * empty. A null text stays null.
     */
    public static String replaceUserTags(String text, UserLoginInfo userInfo) {
        if (text == null) {
            return null;
        }
        // A null user falls back to EMPTY_USER, so the tags are still removed from the text.
        UserLoginInfo user = userInfo != null ? userInfo : EMPTY_USER;
        // Replacements run in this order over the growing result, so a value that itself contains
        // a later tag is replaced too; for example, a name of "<user.company>" ends up as the
        // company.
        return text.replace("<user.userName>", nonNull(user.name))
                .replace("<user.emailAddress>", nonNull(user.email))
                .replace("<user.memberId>", nonNull(user.memberId))
                .replace("<user.userType>", nonNull(user.userType))
                .replace("<user.companyId>", nonNull(user.companyId))
                .replace("<user.company>", nonNull(user.company));
    }

    /**
     * String.replace throws NullPointerException on a null replacement, so null fields become
     * empty strings.
     */
    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    public int getID() {
        return id;
    }

    /**
     * Same value as getID, boxed to Integer.
     */
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isExternalSystemUser() {
        return externalSystemUser;
    }

    public void setExternalSystemUser(boolean externalSystemUser) {
        this.externalSystemUser = externalSystemUser;
    }

    /**
     * Zero and negative ids both count as anonymous; for example, -1 and 0 give true and 5 gives
     * false.
     */
    public boolean isAnonymous() {
        return id <= 0;
    }
}
