/*
 * Base class for factories that load versioned objects from the version-control session and hide
 * the ones the current user may not read. Every restore method gets objects from the session held
 * by the VCUtil singleton. Single results then go through filterForRead, and lists go through
 * filterListForRead, which runs one batch permission check before filtering each item. The class
 * also exposes commit history and validates the comment attached to the current transaction. The
 * user factory and user lookup are injected; the shorter constructor takes FactoryLookup's user
 * factory and UserLookupWrapper.INSTANCE instead.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.Transaction;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.AbstractSecurityResourceFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuredAbstractPersistent;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class VCFactory extends AbstractSecurityResourceFactory {

    private final UserFactory userFactory;
    private final UserLookupWrapper userLookup;

    protected VCFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        this(securityResourceFactory, teamFactory, FactoryLookup.getUserFactory(),
                UserLookupWrapper.INSTANCE);
    }

    protected VCFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory, UserFactory userFactory,
            UserLookupWrapper userLookup) {

        super(securityResourceFactory, teamFactory, SecuritySchemaHelper::getInstance);
        // Both collaborators are required, so a null fails with NullPointerException at
        // construction rather than at the first list filter.
        this.userFactory = Objects.requireNonNull(userFactory);
        this.userLookup = Objects.requireNonNull(userLookup);
    }

    protected Session getSession() {
        // Looked up on every call, so it uses whichever session VCUtil returns at that moment, and
        // VCUtil creates one when the repository has none.
        return VCUtil.getInstance().getSession();
    }

    /**
     * Builds a handle with version -1 for the path; the other restore overloads fall back here
     * when they get no positive commit or version. Returns null when the current user may not read
     * the object.
     */
    protected <T extends Persistent> T restore(Class<T> clazz, String path) {
        T result = (T) getSession().restore(new Handle(path, Integer.valueOf(-1)));
        result = filterForRead(result);
        return result;
    }

    /**
     * A null, zero or negative commit falls back to restore(clazz, path): commit 0 behaves like no
     * commit, while commit 42 restores the handle for commit 42 and is filtered the same way.
     */
    protected <T extends Persistent> T restoreForCommit(Class<T> clazz, String path, Long commit) {
        T result;
        if (commit != null && commit > 0) {
            result = (T) getSession().restore(new Handle(path, commit));
            result = filterForRead(result);
        }
        else {
            result = restore(clazz, path);
        }
        return result;
    }

    /**
     * Same fallback rule as restoreForCommit, but keyed by version number: version 3 restores that
     * version, while null or 0 goes to the -1 handle.
     */
    protected <T extends Persistent> T restore(Class<T> clazz, String path, Integer version) {
        T result;
        if (version != null && version > 0) {
            result = (T) getSession().restore(new Handle(path, version));
            result = filterForRead(result);
        }
        else {
            result = restore(clazz, path);
        }
        return result;
    }

    protected Persistent restore(Handle handle) {
        Persistent result = getSession().restore(handle);
        result = filterForRead(result);
        return result;
    }

    protected <T extends Persistent> List<T> restoreAllInPath(Class<T> clazz, String path) {
        List<T> result = getSession().restoreAllInPath(clazz, path);
        result = filterListForRead(result);
        return result;
    }

    protected <T extends Persistent> List<T> restoreAllInPaths(Class<T> clazz, List<String> paths) {
        List<T> result = getSession().restoreAllInPaths(clazz, paths);
        result = filterListForRead(result);
        return result;
    }

    protected <T extends Persistent> List<T> restoreAllLikePath(Class<T> clazz, String path) {
        List<T> result = getSession().restoreAllLikePath(clazz, path);
        result = filterListForRead(result);
        return result;
    }

    /**
     * Unlike restoreForCommit, the commit goes straight to the session, with no positive check and
     * no fallback.
     */
    protected <T extends Persistent> List<T> restoreAllInPathForCommit(Class<T> clazz, String path,
        Long commit) {

        List<T> result = getSession().restoreAllInPathForCommit(clazz, path, commit);
        result = filterListForRead(result);
        return result;
    }

    public Commit getCommit(Long commit) {
        return getSession().getCommit(commit);
    }

    public List<Commit> getCommits(Persistent p) {
        return getSession().getCommitsForPersistent(p);
    }

    /**
     * Only SecuredAbstractPersistent and ComponentProcess results are checked; any other type, and
     * null, comes back unchanged. A denied read becomes null, so callers of the restore methods
     * must handle null for objects the user cannot read.
     */
    protected <T> T filterForRead(T result) {
        if (result instanceof SecuredAbstractPersistent) {
            SecuredAbstractPersistent securedResult = (SecuredAbstractPersistent) result;
            if (!securedResult.hasRead()) {
                return null;
            }
        }
        else if (result instanceof ComponentProcess) {
            ComponentProcess process = (ComponentProcess) result;
            if (!process.userHasRead()) {
                return null;
            }
        }
        return result;
    }

    /**
     * Admins get the session's list untouched, so nothing is removed for them. For everyone else,
     * checkUserActions runs once over every UDSecured item, and then each item goes through
     * filterForRead. The result is a new list with denied items and any null entries dropped; for
     * example, a list of five in which two are unreadable comes back with three.
     */
    private <T> List<T> filterListForRead(List<T> result) {
        SecurityUser user = getUserLookup().getUser();
        boolean isAdmin = getUserLookup().isAdmin(user);

        if (isAdmin) {
            return result; // Skip query for admins
        }
        // An empty list skips the batch check and is returned as the same instance.
        if (result.isEmpty()) {
            return result;
        }

        List<UDSecured> securedEntities =
            result.stream()
                .filter(UDSecured.class::isInstance)
                .map(UDSecured.class::cast)
                .collect(Collectors.toList());

        getUserFactory().checkUserActions(user, securedEntities);

        return
            result.stream()
                .map(this::filterForRead)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public void setTransactionCommentForVCCommit(String comment) {
        // The emptiness check runs first and applies only when the system configuration requires
        // comments on process changes; with that setting off, a null or empty comment is stored as
        // is.
        if (StringUtil.isEmpty(comment)
                && SystemConfiguration.getInstance().isRequireCommentProcessChanges()) {
            throw new TranslatableException("A comment is required, but a comment was not found"
                    + " when attempting to save changes. Please provide a comment.");
        }
        // The length is checked whether or not comments are required: 1,000 characters passes and
        // 1,001 throws. A null comment skips this check.
        if (comment != null && comment.length() > 1000) {
            throw new TranslatableException("Commit comment length too long. Comments must be between"
                    + " 1 to 1,000 characters.");
        }

        // The comment is stored on the session's current transaction, so it applies only to that
        // transaction.
        Transaction tx = getSession().getCurrentTransaction();
        tx.setCurrentComment(comment);
    }

    public Map<Integer, Long> getVersionsAndCommitTimesForPath(String path) {
        return getSession().getVersionsAndCommitTimesForPath(path);
    }

    protected UserFactory getUserFactory() {
        return userFactory;
    }

    protected UserLookupWrapper getUserLookup() {
        return userLookup;
    }
}
