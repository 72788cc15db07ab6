/*
 * Persistent record of one Java package, stored in ds_java_package and described by a validated
 * name plus its package format, OS, CPU and Java version. The public constructor gives it a random
 * UUID and a creation time. Every setter for those four attributes rejects null and the UNKNOWN
 * constant, so a constructed package always holds concrete values. Identity is the id alone. The
 * optional link to a PreferredJavaPackage row marks it as preferred, and JavaPackageFactory
 * creates and removes that link.
 */
package com.torrotix.ds.subsys.deploy.java;

import com.torrotix.commons.util.Check;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.JavaVersion;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.PackageFormat;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "ds_java_package")
public class JavaPackage {
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Version
    @Column(name = "version")
    private long dbVersion;

    @Column(name = "created_date")
    private long createdDate;

    /**
     * Starts at 0 after construction; the factory's queries skip packages whose size is not above
     * zero, so a new package stays out of listings until a positive size is set.
     */
    @Column(name = "size_on_disk")
    private long sizeOnDisk;

    @Column(name = "name", nullable = false)
    @Type(type = "com.torrotix.ds.persistence.types.JavaPackageNameType")
    private JavaPackageName name;

    @Column(name = "pkg_format", nullable = false)
    @Enumerated(EnumType.STRING)
    private PackageFormat format;

    @Column(name = "os", nullable = false)
    @Enumerated(EnumType.STRING)
    private OS os;

    @Column(name = "cpu", nullable = false)
    @Enumerated(EnumType.STRING)
    private CPU cpu;

    @Column(name = "java_version", nullable = false)
    @Enumerated(EnumType.STRING)
    private JavaVersion version;

    /**
     * Inverse side of the one-to-one owned by PreferredJavaPackage.javaPackage, and null means not
     * preferred; CascadeType.ALL passes persistence operations on the package on to its preference
     * row.
     */
    @OneToOne(mappedBy = "javaPackage", cascade = { CascadeType.ALL })
    private PreferredJavaPackage preferredJavaPackage;


    /**
     * No-argument constructor for the JPA provider; fields stay unset until the entity is loaded.
     */
    protected JavaPackage() {
    }

    public JavaPackage(JavaPackageName name, PackageFormat format, OS os, CPU cpu, JavaVersion version) {
        setId(UUID.randomUUID());
        setName(name);
        setFormat(format);
        setOs(os);
        setCpu(cpu);
        setVersion(version);
        setCreatedDate(System.currentTimeMillis());
    }


    /**
     * Compares ids only, so two instances with the same name and attributes but different ids are
     * unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if ( obj == this ) {
            return true;
        }
        if ( obj instanceof JavaPackage ) {
            JavaPackage rhs = (JavaPackage) obj;
            return getId().equals(rhs.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return String.format(
                "JavaPackage{name=%s fmt=%s os=%s cpu=%s ver=%s}",
                getName(), getFormat(), getOs(), getCpu(), getVersion());
    }

    public UUID getId() {
        return id;
    }

    protected void setId(UUID id) {
        this.id = Objects.requireNonNull(id);
    }

    protected long getDbVersion() {
        return dbVersion;
    }

    protected void setDbVersion(long dbVersion) {
        this.dbVersion = dbVersion;
    }

    public JavaPackageName getName() {
        return name;
    }

    protected void setName(JavaPackageName name) {
        this.name = Objects.requireNonNull(name);
    }

    public PackageFormat getFormat() {
        return format;
    }

    protected void setFormat(PackageFormat format) {
        Objects.requireNonNull(format);
        if ( format == PackageFormat.UNKNOWN ) {
            throw new IllegalArgumentException("format cannot be unknown");
        }
        this.format = format;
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

    public JavaVersion getVersion() {
        return version;
    }

    /**
     * Public, unlike the other attribute setters, so the version can change after creation, though
     * still never to UNKNOWN.
     */
    public void setVersion(JavaVersion version) {
        Objects.requireNonNull(version);
        if ( version == JavaVersion.UNKNOWN ) {
            throw new IllegalArgumentException("version cannot be unknown");
        }
        this.version = version;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    protected void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getSizeOnDisk() {
        return sizeOnDisk;
    }

    public void setSizeOnDisk(long sizeOnDisk) {
        // Zero passes this check but keeps the package out of factory queries and stops it from
        // being made preferred.
        Check.nonNegative(sizeOnDisk);
        this.sizeOnDisk = sizeOnDisk;
    }


    public boolean isPreferred() {
        return getPreferredJavaPackage() != null;
    }

    protected PreferredJavaPackage getPreferredJavaPackage() {
        return preferredJavaPackage;
    }

    protected void setPreferredJavaPackage(PreferredJavaPackage preferredJavaPackage) {
        this.preferredJavaPackage = preferredJavaPackage;
    }
}
