/*
 * Persists the settings for fetching a property's allowed values over HTTP: the target URL,
 * credentials, response format, authentication type and the paths used to pick values and labels
 * out of the response. Each row belongs to exactly one PropDef, enforced by the unique prop_def_id
 * column. Format and authentication type are stored as strings and mirrored in transient enum
 * fields that are parsed lazily. Public setters mark the owning property sheet definition dirty,
 * while the 0-suffixed setters assign silently. getAllowedValues hands the entity to
 * HttpPropInfoHelper, which uses getCacheKey to cache the raw response.
 */
package com.torrotix.air.property.prop_def.http;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.lookup.PropSheetHelpersLookup;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;

@Entity
@Table( 
    name = "ps_http_prop_info", 
    uniqueConstraints = @UniqueConstraint( columnNames = { "prop_def_id" } )
)
public class HttpPropInfo extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;
    
    // Selects both the parser applied to the response and the Accept header sent with the request.
    public enum HttpDataFormat {
        JSON,
        XML
    }
    
    // BASIC sends the username and decrypted password as credentials; BEARER sends the decrypted
    // password as a bearer token.
    public enum HttpAuthenticationType {
        BASIC,
        BEARER
    }
    
    // Goes through the int constructor, so the new entity has a generated ID and the JSON and
    // BASIC defaults, but no PropDef or URL yet.
    public static HttpPropInfo create() {
        return new HttpPropInfo(42);
    }
    
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;
    
    @NotNull
    @OneToOne(optional = false)
    @JoinColumn(name="prop_def_id", updatable=false)
    private PropDef propDef;
    
    @NotNull
    @Column(name = "url")
    private String url;
    
    @Column(name = "username")
    private String username;
    
    // Holds the encrypted form whenever it was set through setPassword; the data constructor
    // stores whatever text it receives.
    @Column(name = "password")
    private String password;
    
    @NotNull
    @Column(name = "data_format")
    private String formatName;
    
    // Transient mirror of formatName; it is null after loading from the database until getFormat
    // parses it.
    private transient HttpDataFormat format;
    
    @NotNull
    @Column(name = "data_auth_type")
    private String authenticationType;
    
    // Transient mirror of authenticationType, filled on the first getHttpAuthenticationType call.
    private transient HttpAuthenticationType httpAuthenticationType;
    
    @Column(name = "base_path")
    private String basePath;
    
    @Column(name = "value_path")
    private String valuePath;
    
    @Column(name = "label_path")
    private String labelPath;
    
    @Column(name = "resolve_http_url")
    private String resolveHttpValuesUrl;
    
    // No-argument constructor for the persistence framework; it leaves every field null.
    protected HttpPropInfo() {
    }
    
    // The int argument is ignored and only distinguishes this constructor, which generates a fresh
    // ID and sets the JSON and BASIC defaults.
    protected HttpPropInfo(int ignore) {
        this.id = IDGenerator.createID();
        this.formatName = HttpDataFormat.JSON.toString();
        this.authenticationType = HttpAuthenticationType.BASIC.toString();
    }
    
    // Assigns values as given, with no validation or encryption. An unknown format or
    // authentication name only fails later, when the enum getters parse it, and propDef stays
    // null.
    protected HttpPropInfo(UUID id, String url, String formatName, String username, String password, String basePath, String valuePath, String labelPath,
            String resolveHttpValuesUrl, String authenticationType) {
        this.id = id;
        this.url = url;
        this.formatName = formatName;
        this.username = username;
        this.password = password;
        this.basePath = basePath;
        this.valuePath = valuePath;
        this.labelPath = labelPath;
        this.resolveHttpValuesUrl = resolveHttpValuesUrl;
        this.authenticationType = authenticationType;
    }
    
    public HttpPropInfo(PropDef propDef) {
        this(42);
        
        this.propDef = propDef;
    }
    

    // Builds a new entity with its own ID for another PropDef. propDef is assigned first so that
    // the setter calls below mark that sheet definition dirty. The password is decrypted and
    // passed through setPassword, which encrypts it again for this entity; a decryption failure
    // becomes a TranslatableException. Format and authentication type go through the validating
    // setters, so an unknown stored name in copy throws IllegalArgumentException.
    public HttpPropInfo (PropDef propDef, HttpPropInfo copy) {
        this(42);
        this.propDef = propDef;
        this.basePath = copy.basePath;
        this.valuePath = copy.valuePath;
        this.labelPath = copy.labelPath;
        this.url = copy.url;
        this.username = copy.username;
        try {
            this.setPassword(CryptStringUtil.decrypt(copy.getPassword()));
        }
        catch (GeneralSecurityException e) {
            throw new TranslatableException("Unable to copy HTTP property's password", e);
        }
        this.setFormat(copy.getFormat());
        this.setAuthenticationType(copy.getAuthenticationType());
    }

    @Override
    public UUID getId() {
        return id;
    }

    public PropDef getPropDef() {
        return this.propDef;
    }
    
    // propDef must be non-null here, because its sheet definition is read before setDirty's own
    // null check runs.
    public void setPropDef(PropDef propDef) {
        this.propDef = propDef;
        if (this.propDef.getPropSheetDef() != null) {
            setDirty();
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        setDirty();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        setDirty();
    }

    public String getPassword() {
        return password;
    }

    // Empty input, as judged by StringUtil.isEmpty, is stored as given, so the password can be
    // cleared. The exact text "****" leaves the stored value unchanged, and anything else is
    // encrypted before storage. The sheet is marked dirty in every case.
    public void setPassword(String password) throws GeneralSecurityException {
        if (StringUtil.isEmpty(password)) {
            this.password = password;
        }
        else if (!password.equals("****")) {
            this.password = CryptStringUtil.encrypt(password);
        }
        setDirty();
    }

    // Parses formatName on first use. HttpDataFormat.valueOf throws IllegalArgumentException for
    // an unknown name and NullPointerException if formatName is null.
    public HttpDataFormat getFormat() {
        if (format == null) {
            format = HttpDataFormat.valueOf(formatName);
        }
        return format;
    }

    public String getFormatName() {
        return formatName;
    }
    
    public void setFormat(HttpDataFormat format) {
        if (format == null) {
            throw new IllegalArgumentException("Data format is required.");
        } 
        this.format = format;
        formatName = format.toString();
        setDirty();
    }
    
    // Blank input throws before any field changes; a non-blank name that is not in HttpDataFormat
    // throws IllegalArgumentException from valueOf.
    public void setFormatName(String formatName) {
        if (StringUtils.isBlank(formatName)) {
            throw new IllegalArgumentException("Format name is required.");
        }
        this.formatName = formatName;
        this.format = HttpDataFormat.valueOf(formatName);;
        setDirty();
    }
    
    // Uses the same lazy parsing as getFormat, applied to authenticationType.
    public HttpAuthenticationType getHttpAuthenticationType() {
        if (httpAuthenticationType  == null) {
            httpAuthenticationType = HttpAuthenticationType.valueOf(authenticationType);
        }
        return httpAuthenticationType;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }
    
    public void setHttpAuthenticationType(HttpAuthenticationType httpAuthenticationType) {
        if (httpAuthenticationType == null) {
            throw new IllegalArgumentException("Http Authentication type is required.");
        } 
        this.httpAuthenticationType = httpAuthenticationType;
        authenticationType = httpAuthenticationType.toString();
        setDirty();
    }
    
    // Rejects blank names, and rethrows valueOf's failure with a message naming the unsupported
    // value, e.g. "DIGEST is not a supported Authentication type."
    public void setAuthenticationType(String authenticationType) {
        if (StringUtils.isBlank(authenticationType)) {
            throw new IllegalArgumentException("Authentication type is required.");
        } 
        this.authenticationType = authenticationType;
        try {
            this.httpAuthenticationType = HttpAuthenticationType.valueOf(authenticationType);
        }
        catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(authenticationType + " is not a supported Authentication type.");
        }
        setDirty();
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
        setDirty();
    }

    public String getValuePath() {
        return valuePath;
    }

    public void setValuePath(String valuePath) {
        this.valuePath = valuePath;
        setDirty();
    }
    
    public String getLabelPath() {
        return labelPath;
    }

    public void setLabelPath(String labelPath) {
        this.labelPath = labelPath;
        setDirty();
    }
    
    public String getResolveHttpValuesUrl() {
        return resolveHttpValuesUrl;
    }

    public void setResolveHttpValuesUrl(String resolveUrl) {
        this.resolveHttpValuesUrl = resolveUrl;
        setDirty();
    }

    // Fetches through the helper, so on a cache miss this call blocks for up to a minute and wraps
    // any failure in a TranslatableException.
    public List<PropDefAllowedValue> getAllowedValues() {
        HttpPropInfoHelper helper = PropSheetHelpersLookup.getHttpPropInfoHelper();
        return helper.getAllowedValues(this);
    }
    
    // Does nothing until a PropDef with a sheet definition is attached, so changes made before
    // propDef is set are not flagged.
    private void setDirty() {
        if (propDef != null && propDef.getPropSheetDef() != null) {
            this.propDef.getPropSheetDef().setDirty(true);
        }
    }
    
    // Builds the response-cache key from the username and URL only. For example, username svc and
    // URL X give HttpPropInfo[svc@X], and a null username appears as null. Entities that differ
    // only in format, paths or password therefore share one cached response.
    String getCacheKey() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("[");
        sb.append(getUsername()).append("@").append(getUrl());
        sb.append("]");
        
        return sb.toString();
    }

    // This setter and the ones below assign without calling setDirty, so they leave the sheet
    // definition's dirty flag untouched.
    protected void setPropDef0(PropDef propDef) {
        this.propDef = propDef;
    }
    
    protected void setBasePath0(String basePath) {
        this.basePath = basePath;
    }
    
    protected void setValuePath0(String valuePath) {
        this.valuePath = valuePath;
    }
    
    protected void setLabelPath0(String labelPath) {
        this.labelPath = labelPath;
    }
    
    protected void setFormat0(HttpDataFormat format) {
        this.format = format;
    }
    
    protected void setFormatName0(String formatName) {
        this.formatName = formatName;
    }
    
    protected void setUrl0(String url) {
        this.url = url;
    }
}
