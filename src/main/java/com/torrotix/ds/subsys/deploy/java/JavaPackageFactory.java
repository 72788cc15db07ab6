/*
 * Data access for Java packages and their preferred markers through the current Hibernate session.
 * Packages are created and deleted directly, and listing queries return only packages with a
 * positive size on disk. For each OS and CPU pair at most one PreferredJavaPackage row is kept,
 * because setPreferred bulk-deletes any existing row for the pair before saving a new one.
 * Preferred lookups go through a cache held per session. It stores both hits and the absence of a
 * preferred package, so each pair is queried once per session.
 */
package com.torrotix.ds.subsys.deploy.java;

import com.torrotix.ds.persistence.HBCompatUtil;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.JavaPackageFingerprint;
import com.torrotix.jpackfp.JavaVersion;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.PackageFormat;
import com.torrotix.persistence.hibernate.SessionLocal;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;

public class JavaPackageFactory extends DatabaseFactory {
    /**
     * SessionLocal tied to the transaction manager; initialValue supplies an empty cache the first
     * time a session asks, so each session works with its own cache.
     */
    private final SessionLocal<PreferredPackageCache>
    preferredPackageCache = new SessionLocal<PreferredPackageCache>(
            UDTxManagerReference.INSTANCE) {
        @Override
        protected PreferredPackageCache initialValue() {
            return new PreferredPackageCache();
        }
    };

    public JavaPackageFactory(
            SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }

    /**
     * Format, OS, CPU and version come from the fingerprint; JavaPackage's setters then reject any
     * of them that is UNKNOWN.
     */
    public JavaPackage create(JavaPackageName name, JavaPackageFingerprint fingerprint) {
        return create(name, fingerprint.getPackageFormat(),
                fingerprint.getOs(), fingerprint.getCpu(),
                fingerprint.getVersion());
    }

    /**
     * Create a package.
     */
    public JavaPackage create(JavaPackageName name, PackageFormat packageFormat,
            OS os, CPU cpu, JavaVersion version) {
        JavaPackage pkg = new JavaPackage(name, packageFormat, os, cpu, version);
        // The new package has size 0, so getPackages and getCompatiblePackages skip it until
        // setSizeOnDisk gives it a positive size.
        getSession().save(pkg);
        return pkg;
    }

    /**
     * Delete the package.
     */
    public void delete(JavaPackage pkg) {
        getSession().delete(pkg);
    }

    /**
     * Get all the existing packages that are compatible with the specified
     * operating system and CPU.
     */
    public List<JavaPackage> getCompatiblePackages(OS os, CPU cpu) {
        Objects.requireNonNull(os);
        Objects.requireNonNull(cpu);

        // An UNKNOWN OS or CPU returns an empty list without querying.
        if ( os == OS.UNKNOWN || cpu == CPU.UNKNOWN ) {
            return Collections.emptyList();
        }

        TypedQuery<JavaPackage> q = getSession().createQuery(
                "from JavaPackage where"
                + "   os = :os "
                + "  and cpu = :cpu "
                + "  and sizeOnDisk > 0",
                JavaPackage.class);
        q.setParameter("os", os);
        q.setParameter("cpu", cpu);
        return q.getResultList();
    }

    /**
     * Get the preferred package for the specified operating system and CPU.
     */
    public JavaPackage getPreferredPackage(OS os, CPU cpu) {
        Objects.requireNonNull(os);
        Objects.requireNonNull(cpu);
        // An UNKNOWN OS or CPU returns null without querying or touching the cache.
        if ( os == OS.UNKNOWN || cpu == CPU.UNKNOWN ) {
            return null;
        }
        /*
         * Use a cache to avoid repeating this query.
         */
        return getPreferredPackageCache().getOrCompute(os, cpu);
    }


    /**
     * Get all the existing packages.
     */
    public List<JavaPackage> getPackages() {
        TypedQuery<JavaPackage> q = getSession().createQuery(
                "from JavaPackage where"
                + "   sizeOnDisk > 0",
                JavaPackage.class);
        return q.getResultList();
    }

    /**
     * Mark this package as "preferred" for its OS and CPU.
     * If there is already a preferred package for the same
     * OS and CPU, it will be replaced by this package.
     */
    public void setPreferred(JavaPackage pkg) {
        // A package that is already preferred returns before the size check and the delete.
        if ( pkg.isPreferred() ) {
            // already preferred
            return;
        }

        if ( pkg.getSizeOnDisk() <= 0 ) {
            throw new IllegalArgumentException("package is zero size");
        }

        // delete any existing preferred package

        Query q = getSession().createQuery(
                "delete from PreferredJavaPackage where"
                + "   os = :os "
                + "  and cpu = :cpu");
        q.setParameter("os", pkg.getOs());
        q.setParameter("cpu", pkg.getCpu());
        q.executeUpdate();

        // Both sides of the one-to-one are set, so isPreferred turns true at once, before the row
        // is saved; PreferredJavaPackage's constructor repeats the size check.
        PreferredJavaPackage pref = new PreferredJavaPackage(pkg);
        pkg.setPreferredJavaPackage(pref);
        getSession().save(pref);
        getPreferredPackageCache().map.put(
                new PreferredPackageKey(pkg.getOs(), pkg.getCpu()), new PreferredPackageValue(pkg));
    }

    /**
     * Unmark this package as "preferred".
     */
    public void unsetPreferred(JavaPackage pkg) {
        if ( ! pkg.isPreferred() ) {
            // already unset
            return;
        }

        PreferredJavaPackage pref = pkg.getPreferredJavaPackage();
        // The inverse link is cleared before the row is deleted, so isPreferred is false right
        // away.
        pkg.setPreferredJavaPackage(null);
        getSession().delete(pref);
        getPreferredPackageCache().map.put(
                new PreferredPackageKey(pkg.getOs(), pkg.getCpu()), new PreferredPackageValue(null));
    }

    //
    // --- Retrieval API --------------------------------------------------- //
    //

    public JavaPackageByIdGetter byId(UUID id) {
        return new JavaPackageByIdGetter(id);
    }

    public class JavaPackageByIdGetter extends ByIdGetter<JavaPackage, JavaPackageByIdGetter> {
        JavaPackageByIdGetter(UUID id) {
            super(JavaPackage.class, id);
        }
    }

    public JavaPackageByNameGetter byName(JavaPackageName name) {
        return new JavaPackageByNameGetter(name);
    }

    public class JavaPackageByNameGetter
            extends SingleResultQueryGetter<JavaPackage, JavaPackageByNameGetter> {
        private final JavaPackageName name;

        JavaPackageByNameGetter(JavaPackageName name) {
            super(JavaPackage.class);
            this.name = Objects.requireNonNull(name);
        }

        @Override
        protected Expression<Boolean> buildWhereClause(CriteriaBuilder builder,
                Root<JavaPackage> root) {
            // Matches rows whose name property equals the JavaPackageName given to byName.
            return builder.equal(root.get("name"), getName());
        }

        protected JavaPackageName getName() {
            return name;
        }
    }




    //
    // --- Preferred package cache ----------------------------------------- //
    //

    PreferredPackageCache getPreferredPackageCache() {
        return preferredPackageCache.get();
    }

    /**
     * The query behind the cache joins each preference row to its package and filters on OS, CPU
     * and positive size, so a preferred package whose size is zero reads as having none.
     */
    private JavaPackage getPreferredPackage0(OS os, CPU cpu) {
        TypedQuery<JavaPackage> q = getSession().createQuery(
                "select pkg "
                + "from PreferredJavaPackage pref "
                + "join pref.javaPackage pkg "
                + "where"
                + "   pref.os = :os "
                + "  and pref.cpu = :cpu "
                + "  and pkg.sizeOnDisk > 0",
                JavaPackage.class);
        q.setParameter("os", os);
        q.setParameter("cpu", cpu);
        return HBCompatUtil.uniqueResult(q);
    }

    /**
     * Not thread-safe; scoped per session via SessionLocal.
     */
    final class PreferredPackageCache {
        private final Map<PreferredPackageKey, PreferredPackageValue> map;

        PreferredPackageCache() {
            map = new HashMap<>();
        }

        /*
         * map values are never null, though the package they hold may be
         */
        JavaPackage getOrCompute(OS os, CPU cpu) {
            // computeIfAbsent would store nothing for a null result, so the package is wrapped in
            // PreferredPackageValue; a pair with no preferred package is then remembered and not
            // queried again in this session.
            return get0(os, cpu, key -> map.computeIfAbsent(key, this::compute))
                    .value;
        }

        /**
         * Looks up without querying and returns null when the pair has not been computed yet,
         * which differs from a stored value whose package is null.
         */
        PreferredPackageValue get(OS os, CPU cpu) {
            return get0(os, cpu, map::get);
        }

        private PreferredPackageValue get0(OS os, CPU cpu,
                Function<PreferredPackageKey, PreferredPackageValue> lookupFunc) {
            PreferredPackageKey key = new PreferredPackageKey(os, cpu);
            PreferredPackageValue val = lookupFunc.apply(key);
            return val;
        }

        private PreferredPackageValue compute(PreferredPackageKey key) {
            return new PreferredPackageValue(getPreferredPackage0(key.os, key.cpu));
        }
    }

    /** Not null */
    static final class PreferredPackageKey {
        final OS os;
        final CPU cpu;
        PreferredPackageKey(OS os, CPU cpu) {
            this.os = Objects.requireNonNull(os);
            this.cpu = Objects.requireNonNull(cpu);
        }
        @Override
        public int hashCode() {
            int hash = 1;
            // Gives 31 * (31 * 1 + os.hashCode()) + cpu.hashCode(), the same value Objects.hash
            // would give for the two fields.
            hash = 31 * hash + os.hashCode();
            hash = 31 * hash + cpu.hashCode();
            return hash;
        }
        @Override
        public boolean equals(Object obj) {
            if ( obj instanceof PreferredPackageKey ) {
                PreferredPackageKey rhs = (PreferredPackageKey) obj;
                // Enum constants compare by identity.
                return os == rhs.os && cpu == rhs.cpu;
            }
            return false;
        }
    }

    /** nullable value */
    static final class PreferredPackageValue {
        final JavaPackage value;
        PreferredPackageValue(JavaPackage value) {
            this.value = value;
        }
    }
}
