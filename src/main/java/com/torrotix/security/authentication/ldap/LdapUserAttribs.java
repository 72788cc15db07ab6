/*
 * The display name, email, phone and IM id read from a user's LDAP entry; a value whose attribute
 * is not configured or not present is null.
 */
package com.torrotix.security.authentication.ldap;

public class LdapUserAttribs {

    private String name;
    private String email;
    private String phone;
    private String imId;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImId() {
        return imId;
    }

    public void setImId(String imId) {
        this.imId = imId;
    }
}
