/*
 * Persistent marker that a Java package is the preferred one for its OS and CPU, stored in
 * ds_pref_java_package. The constructor copies OS and CPU from the package, so JavaPackageFactory
 * can find and bulk-delete the marker by those columns without a join. It refuses a package whose
 * size is not positive. Its key is mapped onto the package's key, so a package has at most one
 * marker.
 */
package com.torrotix.ds.subsys.deploy.java;

import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.OS;
import com.torrotix.persistence.IDGenerator;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

/**
 * Marks a Java package as preferred for its OS and CPU.
 */
@Entity
@Table(name = "ds_pref_java_package")
public class PreferredJavaPackage {
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Version
    @Column(name = "version")
    private long version;

    @Column(name = "created_date")
    private long createdDate;

    @Column(name = "os", nullable = false)
    @Enumerated(EnumType.STRING)
    private OS os;

    @Column(name = "cpu", nullable = false)
    @Enumerated(EnumType.STRING)
    private CPU cpu;

    @OneToOne(optional = false)
    @MapsId
    @JoinColumn(name = "id")
    private JavaPackage javaPackage;


    protected PreferredJavaPackage() {
    }

    public PreferredJavaPackage(JavaPackage javaPackage) {
        // The IDGenerator id is assigned first, but with @MapsId the provider takes the stored key
        // from javaPackage.
        setId(IDGenerator.createID());
        setCreatedDate(System.currentTimeMillis());
        setOs(javaPackage.getOs());
        setCpu(javaPackage.getCpu());
        setJavaPackage(javaPackage);
        // The size check runs after the fields are set, so a zero-size package fails here even
        // though setOs and setCpu accepted its values.
        if ( javaPackage.getSizeOnDisk() <= 0 ) {
            throw new IllegalArgumentException("package is zero size");
        }
    }


    public UUID getId() {
        return id;
    }

    protected void setId(UUID id) {
        this.id = Objects.requireNonNull(id);
    }

    protected long getVersion() {
        return version;
    }

    protected void setVersion(long version) {
        this.version = version;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    protected void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public OS getOs() {
        return os;
    }

    protected void setOs(OS os) {
        Objects.requireNonNull(os);
        if ( os == OS.UNKNOWN ) {
            throw new IllegalArgumentException("os cannot be unknown");
        }
        this.os = os;
    }

    public CPU getCpu() {
        return cpu;
    }

    protected void setCpu(CPU cpu) {
        Objects.requireNonNull(cpu);
        if ( cpu == CPU.UNKNOWN ) {
            throw new IllegalArgumentException("cpu cannot be unknown");
        }
        this.cpu = cpu;
    }


    public JavaPackage getJavaPackage() {
        return javaPackage;
    }

    protected void setJavaPackage(JavaPackage javaPackage) {
        this.javaPackage = Objects.requireNonNull(javaPackage);
    }
}
