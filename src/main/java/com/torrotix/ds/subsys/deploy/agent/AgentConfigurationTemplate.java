/*
 * Persisted, secured template of agent connection settings. It holds a unique name, a description,
 * a threshold, a set of server URLs validated as WebSocket URLs, and a set of relay URLs validated
 * as HTTP URLs. The constructor assigns a new id and timestamps and takes the name only after a
 * factory lookup finds no template using it. updateConnectionSettings validates the threshold
 * against the number of possible server-relay paths and checks every URL before replacing all
 * three values together. The URI getters format a URL set as random:(a,b).
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_agn_conf_temp")
public class AgentConfigurationTemplate extends SecuredAbstractEntity
    implements HasLastModified {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    /**
     * updateConnectionSettings stores 0 when no threshold is given; otherwise the value is at
     * least 1.
     */
    @NotNull
    @Column(name = "threshold")
    private int threshold;

    /**
     * Epoch milliseconds, set once in the constructor.
     */
    @NotNull
    @Column(name = "date_created")
    private long createdDate;

    @NotNull
    @Column(name = "date_modified")
    private long modifiedDate;

    /**
     * Each URL is a row in the collection table keyed by conf_temp_id; a set means duplicate URLs
     * are kept once.
     */
    @ElementCollection
    @CollectionTable(name="ds_agn_conf_temp_server_url", joinColumns=@JoinColumn(name="conf_temp_id"))
    @Column(name="url")
    private Set<String> serverUrls;

    @ElementCollection
    @CollectionTable(name="ds_agn_conf_temp_relay_url", joinColumns=@JoinColumn(name="conf_temp_id"))
    @Column(name="url")
    private Set<String> relayUrls;

    /**
     * Constructor for Hibernate
     */
    protected AgentConfigurationTemplate() {
        super();
    }

    /**
     * Constructor
     *
     * @param pName
     */
    public AgentConfigurationTemplate(String pName, String pDescription,
        SecurityResource pSecurityResource) {

        super(pSecurityResource);

        this.id = IDGenerator.createID();
        this.createdDate = System.currentTimeMillis();
        this.modifiedDate = System.currentTimeMillis();
        this.serverUrls = new HashSet<>();
        this.relayUrls = new HashSet<>();

        // The name is validated and checked for uniqueness through FactoryLookup; the description
        // is stored without checks.
        setName0(pName);
        this.description = pDescription;
    }

    /**
     * @return the id
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @param pName the configuration template name
     */
    public void setName(String pName) {
        // The name changes only when assertFieldEdit returns true, and it then gets the same
        // validation and uniqueness lookup as in the constructor.
        if (assertFieldEdit(this.name, pName)) {
            setName0(pName);
        }
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param pDescription the description
     */
    public void setDescription(String pDescription) {
        if (assertFieldEdit(this.description, pDescription)) {
            this.description = pDescription;
        }
    }

    /**
     * @return the server urls
     */
    public Set<String> getServerUrls() {
        // Read-only view; updateConnectionSettings replaces the set itself and does not change it
        // in place.
        return Collections.unmodifiableSet(serverUrls);
    }

    /**
     * Returns server urls in the format 'random:(url1,url2,url3)'
     *
     * @return the formatted server urls
     */
    public String getServerUri() {
        return getUriString(serverUrls);
    }

    /**
     * @return the relay urls
     */
    public Set<String> getRelayUrls() {
        return Collections.unmodifiableSet(relayUrls);
    }

    /**
     * Returns relay urls in the format 'random:(url1,url2,url3)'
     *
     * @return the formatted relay urls
     */
    public String getRelayUri() {
        return getUriString(relayUrls);
    }

    /**
     * @return the timestamp of creation
     */
    public long getDateCreated() {
        return createdDate;
    }

    public long getDateModified() {
        return modifiedDate;
    }

    @Override
    public long getLastModified() {
        return getDateModified();
    }

    @Override
    public void setLastModified(long time) {
        this.modifiedDate = time;
    }

    public void updateConnectionSettings(Integer pThreshold, Collection<String> pServerUrls, Collection<String> pRelayUrls) {
        // Copies are made first, so duplicate URLs collapse and later changes to the caller's
        // collections do not reach this entity.
        Set<String> servers = new HashSet<>(pServerUrls);
        Set<String> relays = new HashSet<>(pRelayUrls);

        if (pThreshold != null) {
            // The sizes come from the copies after duplicates collapse. For
            // example, servers ["a","a"] with no relays count as 1 path.
            validateThreshold(pThreshold, servers.size(), relays.size());
        }
        else {
            // A null threshold becomes 0 and skips the range check.
            pThreshold = 0;
        }

        // Every URL is validated before any field is assigned, so one bad URL leaves the template
        // unchanged.
        servers.forEach(Validate::validateWebSocketUrl);
        relays.forEach(Validate::validateHttpUrl);

        // the updates
        assertFieldEdit(this.threshold, pThreshold);
        // The assertFieldEdit results are ignored here, and the assignments below happen whatever
        // they return, unlike in setName.
        assertFieldEdit(this.serverUrls, servers);
        assertFieldEdit(this.relayUrls, relays);

        this.threshold = pThreshold;
        this.serverUrls = servers;
        this.relayUrls = relays;

    }

    public int getThreshold() {
        return threshold;
    }


    private void setName0(String pName) {
        Validate.validateSafePathName(pName);
        // Any template with this name makes the lookup return non-null and the check throw.
        AgentConfigurationTemplate existingAgent = getAgentConfigurationTemplateFactory().getByName(pName);
        if (existingAgent != null) {
            throw new TranslatableException("New name %s is already in use by another agentconfigurationtemplate", pName);
        }
        this.name = pName;
    }

    private String getUriString(Set<String> pUrls) {
        // An empty set gives an empty string, not "random:()".
        if (pUrls.isEmpty()) {
            return "";
        }

        StringBuilder uri = new StringBuilder();
        uri.append("random:(");
        // The URL order follows HashSet iteration, so {a,b} may give "random:(a,b)" or
        // "random:(b,a)".
        uri.append(String.join(",", pUrls));
        uri.append(")");
        return uri.toString();
    }

    private AgentConfigurationTemplateFactory getAgentConfigurationTemplateFactory() {
        return FactoryLookup.getAgentConfigurationTemplateFactory();
    }

    private void validateThreshold(int pThreshold, int pNumServerUrls, int pNumRelayUrls) {
        if (pThreshold < 1) {
            throw new TranslatableException("Failed to save: threshold cannot be less than 1");
        }

        if (pThreshold > computePossibleConnections(pNumServerUrls, pNumRelayUrls)) {
            throw new TranslatableException("Failed to save: threshold %s exceeds all possible paths", pThreshold);
        }
    }

    /**
     * With no relays each server URL is one path; otherwise every server pairs with every relay.
     * For example, 3 servers and 0 relays allow 3, and 3 servers and 2 relays allow 6. Zero
     * servers allow 0, so any threshold fails.
     */
    private int computePossibleConnections(int pNumServerUrls, int pNumRelayUrls) {
        if (pNumRelayUrls == 0) {
            return pNumServerUrls;
        }
        else {
            return pNumServerUrls * pNumRelayUrls;
        }
    }

}
