/*
 * Mutable bean that holds a signed-in account's tokens, identity fields, creation and expiration
 * strings, and profile flags, filled through setters and read through getters. It implements
 * Serializable, so Java serialization can write and restore it with every field. Nothing is
 * checked on set, and the getters hand back the stored value unchanged. The exceptions are email
 * and phone, whose getters turn a null field into an empty string.
 */
package sdk.vlplay.vn.common;

import java.io.Serializable;

public class UserModel implements Serializable {
    /**
     * accessToken, refreshToken and billingAccessToken are three separate token strings, each with
     * its own getter and setter. Setting one never touches the others.
     */
    private String    accessToken;
    private String    accountId;
    private String    accountName;
    private String    billingAccessToken;
    private String    createdAt;
    private String    email;
    private String    expiration;
    private String    gameVersion;
    /**
     * The getter is isGuest() and the setter is setGuest(boolean). Serialization and tools that
     * match on property names will see "guest" rather than "isGuest".
     */
    private boolean   isGuest;
    private String    mobile;
    private String    phone;
    private String    refreshToken;
    /**
     * Stays 0 until setUserStatus is called, because int fields default to zero.
     */
    private int       userStatus;
    /**
     * Paired with isUpdatePassword() and setUpdatePassword(boolean), so the property name drops
     * the "is" prefix, as isGuest does.
     */
    private boolean   isUpdatePassword;
    private boolean   needUpdateProfile;
    private boolean   socialOnly;

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getBillingAccessToken() {
        return billingAccessToken;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getEmail() {
        // A null email comes back as "" so callers can use string methods without a null check.
        // The field itself still holds null, and setEmail(null) stores null.
        if (email == null) return "";
        return email;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public String getMobile() {
        // Unlike getPhone, mobile has no null fallback and can return null.
        return mobile;
    }

    public boolean isNeedUpdateProfile() {
        return needUpdateProfile;
    }

    public String getPhone() {
        // Same null-to-empty rule as getEmail. For example, a model whose phone was never set
        // returns "".
        if (phone == null) return "";
        return phone;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isSocialOnly() {
        return socialOnly;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public boolean isUpdatePassword() {
        return isUpdatePassword;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setBillingAccessToken(String billingAccessToken) {
        this.billingAccessToken = billingAccessToken;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public void setGuest(boolean guest) {
        isGuest = guest;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNeedUpdateProfile(boolean needUpdateProfile) {
        this.needUpdateProfile = needUpdateProfile;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setSocialOnly(boolean socialOnly) {
        this.socialOnly = socialOnly;
    }

    public void setUpdatePassword(boolean updatePassword) {
        isUpdatePassword = updatePassword;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }
}
