package com.torrotix.cm.db.updater.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/** 
 * <p>Java class for XMLLibrary complex type.
 * <p>The following schema fragment specifies the expected content 
 * contained within this class.
 *
 * <pre>
 * &lt;complexType name="XMLLibrary">
 *   &lt;complexContent>
 *     &lt;restriction base="&lt;http://www.w3.org/2001/XMLSchema>anyType">
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="release" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="base-dir" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="version-table" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="release-column" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="version-column" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="url" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="username" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="password" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLLibrary")
public class XMLLibrary {

    /**
     * Required by the schema, but this class applies no default, so an absent name stays null.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;
    /**
     * Optional. Null when absent, with no default applied.
     */
    @XmlAttribute(name = "release")
    protected String release;
    /**
     * The base-dir and file attributes are kept as separate strings. This class never joins them
     * into a path.
     */
    @XmlAttribute(name = "base-dir", required = true)
    protected String baseDir;
    @XmlAttribute(name = "file", required = true)
    protected String file;
    /**
     * These three fields store the attribute exactly as read. A null here makes the matching
     * getter fall back to a default, so those getters never return null.
     */
    @XmlAttribute(name = "version-table")
    protected String versionTable;
    @XmlAttribute(name = "release-column")
    protected String releaseColumn;
    @XmlAttribute(name = "version-column")
    protected String versionColumn;
    /**
     * The url, username and password attributes are optional and have no defaults. Their getters
     * return null when the attributes are absent.
     */
    @XmlAttribute(name = "url")
    protected String url;
    @XmlAttribute(name = "username")
    protected String username;
    @XmlAttribute(name = "password")
    protected String password;

    /** 
     * Gets the value of the name property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
        }

    /** 
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
        }

    /** 
     * Gets the value of the release property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelease() {
        return release;
        }

    /** 
     * Sets the value of the release property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelease(String value) {
        this.release = value;
        }

    /** 
     * Gets the value of the baseDir property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBaseDir() {
        return baseDir;
        }

    /** 
     * Sets the value of the baseDir property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBaseDir(String value) {
        this.baseDir = value;
        }

    /** 
     * Gets the value of the file property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFile() {
        return file;
        }

    /** 
     * Sets the value of the file property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFile(String value) {
        this.file = value;
        }

    /** 
     * Gets the value of the versionTable property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersionTable() {
        // Falls back to DB_VERSION only when the attribute is absent. An empty attribute value is
        // returned as is.
        if (versionTable == null) {
            return "DB_VERSION";
        } else {
            return versionTable;
        }
    }

    /** 
     * Sets the value of the versionTable property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersionTable(String value) {
        // Setting null restores the DB_VERSION default in the getter.
        this.versionTable = value;
        }

    /** 
     * Gets the value of the releaseColumn property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReleaseColumn() {
        // Falls back to RELEASE_NAME only when the attribute is absent. An empty value is returned
        // unchanged.
        if (releaseColumn == null) {
            return "RELEASE_NAME";
        } else {
            return releaseColumn;
        }
    }

    /** 
     * Sets the value of the releaseColumn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReleaseColumn(String value) {
        // Setting null restores the RELEASE_NAME default in the getter.
        this.releaseColumn = value;
        }

    /** 
     * Gets the value of the versionColumn property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersionColumn() {
        // Falls back to VER only when the attribute is absent. An empty value is returned
        // unchanged.
        if (versionColumn == null) {
            return "VER";
        } else {
            return versionColumn;
        }
    }

    /** 
     * Sets the value of the versionColumn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersionColumn(String value) {
        // Setting null restores the VER default in the getter.
        this.versionColumn = value;
        }

    /** 
     * Gets the value of the url property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUrl() {
        return url;
        }

    /** 
     * Sets the value of the url property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUrl(String value) {
        this.url = value;
        }

    /** 
     * Gets the value of the username property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUsername() {
        return username;
        }

    /** 
     * Sets the value of the username property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUsername(String value) {
        this.username = value;
        }

    /** 
     * Gets the value of the password property.
     *     
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassword() {
        // Returned exactly as read from the attribute, with no default.
        return password;
        }

    /** 
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassword(String value) {
        this.password = value;
        }

}
