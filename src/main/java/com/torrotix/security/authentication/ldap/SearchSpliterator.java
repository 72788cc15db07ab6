/*
 * Streams the results of one LDAP search as a sequential Spliterator, fetching pages lazily as
 * tryAdvance consumes them. The first tryAdvance runs the search through init. When the current
 * page's enumeration runs dry, page asks nextPage to repeat the same search with the server's
 * paging cookie, which only happens with LDAPv3. Each result's bound Context is closed right after
 * the consumer sees it. The caller must call close to release the enumeration of the last page.
 */
package com.torrotix.security.authentication.ldap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.log4j.Logger;

/**
 * Iterates over LDAP search results, requesting them page by page if using LDAPv3.
 */
public class SearchSpliterator implements Spliterator<SearchResult> {

    private static final Logger log = Logger.getLogger(SearchSpliterator.class);

    final InitialDirContext context;
    final boolean useV3;
    final String dn;
    final String search;
    final SearchControls controls;

    /**
     * Number of entries the server is asked to return per page; it is sent in every
     * PagedResultsControl, both on the first search and on each follow-up page.
     */
    final int pageSize = 500; // max page size
    /**
     * Null until the first tryAdvance runs the search; afterwards it holds the enumeration of the
     * latest page, which close releases.
     */
    NamingEnumeration<SearchResult> curResults = null; //current page of search results

    /**
     * When useV3 is true the context must be an InitialLdapContext, because init and nextPage cast
     * it in order to attach paging controls.
     */
    SearchSpliterator(InitialDirContext context, boolean useV3, String dn, String search, SearchControls controls) {
        this.useV3 = useV3;
        this.dn = dn;
        this.context = context;
        this.search = search;
        this.controls = controls;
    }

    @Override
    public boolean tryAdvance(Consumer<? super SearchResult> action) {
        // Any failure, including a failed search or a failed cast, is logged and ends the
        // traversal by returning false, so a caller cannot tell an error from the end of the
        // results.
        try {
            if (page()) { // no need to get next page if there are no more results

                if (curResults.hasMore()) {
                    SearchResult result = curResults.next();
                    action.accept(result);
                    // The result's bound object is closed as soon as the action returns, so the
                    // action must not keep using a Context taken from result.getObject().
                    closeSearchResult(result);
                    return true;
                }

            }
        }
        catch (Exception e) {
            log.warn("Failed to get search results", e);
        }

        return false;
    }

    /**
     * Makes curResults point at a page that may hold unread results: the first call runs the
     * search, and an exhausted page is replaced by the next one. True only means curResults is
     * ready; a fresh page can still be empty, and tryAdvance then treats that as the end.
     */
    private boolean page() throws NamingException, IOException {

        // curResults is set to null initially. So we need to call init.
        // If curResults is not null, and has not more values in it, we need to call nextPage
        if (curResults == null) {
            return init();
        }
        else if (!curResults.hasMore()) {
            return nextPage();
        }

        return true;
    }

    /**
     * Paging only works over LDAPv3: the cookie from the last response is sent back in a new
     * PagedResultsControl and the same search is run again. Without v3, or when the server sent no
     * cookie, there is no further page and false is returned.
     */
    private boolean nextPage() throws NamingException, IOException {
        if (useV3) {

            InitialLdapContext ldapContext = (InitialLdapContext) context;
            byte[] cookie = getCookieFromLdapResponseControls(ldapContext.getResponseControls());

            if (cookie != null) {
                ldapContext.setRequestControls(new Control[] {new PagedResultsControl(pageSize, cookie, Control.NONCRITICAL)});

                curResults = context.search(dn, search, controls);
                return true;
            }
        }
        return false;
    }

    /**
     * With v3 the paged-results control is set before the first search, so the server returns at
     * most pageSize entries per round. Without v3 the whole result set arrives in a single
     * enumeration.
     */
    private boolean init() throws NamingException, IOException {
        if (useV3) {

            InitialLdapContext ldapContext = (InitialLdapContext) context;

            ldapContext
                    .setRequestControls(new Control[] {new PagedResultsControl(pageSize, Control.NONCRITICAL)});
        }

        curResults = context.search(dn, search, controls);
        return true;
    }

    @Override
    public Spliterator<SearchResult> trySplit() {
        return null; // we can't subdivide the number of users we can get from ldap
    }

    @Override
    public long estimateSize() {
        return Long.MAX_VALUE;  // unknown amount of users that can be returned.
    }

    @Override
    public int characteristics() {
        // Only IMMUTABLE is reported; SIZED is left out because estimateSize is not a real count.
        return Spliterator.IMMUTABLE;
    }

    /**
     * Callers should call this when they are done, because tryAdvance never closes an enumeration
     * itself.
     */
    public void close() {
        if (curResults != null) { closeNamingEnumeration(curResults); }
    }

    /**
     * Takes the first non-null cookie among the PagedResultsResponseControl entries. A null
     * result, whether from no controls or no such control, tells nextPage that paging is over.
     */
    private byte[] getCookieFromLdapResponseControls(Control[] respControls) {
        byte[] cookie = null;
        if (respControls != null) {
            cookie = Arrays.stream(respControls)
                .filter(PagedResultsResponseControl.class::isInstance)
                .map(PagedResultsResponseControl.class::cast)
                .map(r -> r.getCookie())
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        }
        else {
            log.debug("No controls were sent from the server");
        }

        return cookie;
    }

    public void closeNamingEnumeration(NamingEnumeration<?> enumeration) {
        if (enumeration != null) {
            try {
                enumeration.close();
            }
            catch (NamingException e) {
                log.error("Error closing JNDI naming enumeration", e);
            }
        }
    }

    /**
     * Closes the result's object only when it is a JNDI Context. Other objects and null results
     * are left alone, and close failures are logged rather than thrown.
     */
    public void closeSearchResult(SearchResult result) {
        if (result != null) {

            Object o = result.getObject();
            if (o instanceof Context) {
                try {
                    ((Context) o).close();
                }
                catch (NamingException e) {
                    log.error("Error closing JNDI search result context", e);
                }
            }

        }
    }

}
