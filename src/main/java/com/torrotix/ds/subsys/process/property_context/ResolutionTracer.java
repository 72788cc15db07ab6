/*
 * Records how property expressions were resolved as a tree of Trace nodes, along with the prop
 * sheet and the secure flag each property came from. registerRoot and registerPiece push nodes on
 * a stack, each piece attached under the current top, and registerResolved pops the top and stores
 * its value, so calls must nest like brackets. registerProperty fills a name-to-mapping table that
 * Trace nodes consult to hide secure values and to build links to a sheet's page. All output text
 * passes through an ACRedactor built from the secrets given to setRedactionSecrets.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.plugin_command.redaction.ACRedactor;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.versioned.VCPathHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Traces the resolution of properties from a PropertyContext
 */
public class ResolutionTracer {
    /**
     * Every recording method does nothing and getRoots is always empty, so resolution can run
     * without building a tree or touching the stack.
     */
    private static class NoopTracer extends ResolutionTracer {
        @Override
        public void registerProperty(String name, boolean isSecure, PropSheet source, String prefix) {}

        @Override
        public void registerRoot(String root) {}

        @Override
        public void registerPiece(String pieceName) {}

        @Override
        public void registerResolved(String resolved) {}

        @Override
        public void registerUnresolved(String unresolved) {}

        @Override
        public Collection<Trace> getRoots() {
            return Collections.emptyList();
        }
    }

    public static ResolutionTracer noop() {
        return new NoopTracer();
    }

    /**
     * Pairs a property's secure flag with the prop sheet it was taken from.
     */
    private class Mapping {
        boolean secure;
        PropSheet ps;

        Mapping(boolean secure, PropSheet ps) {
            this.secure = secure;
            this.ps = ps;
        }
    }

    /**
     * Turns a versioned sheet's path into a hash-prefixed page link according to which owner
     * callback the path helper invokes; Trace.getPropSheetUrl reads result afterwards, and result
     * stays null if no callback sets it.
     */
    static class PropSheetUrlPathAction extends VCPathHelper.BasePathAction {
        private final PropSheet ps;
        String result;

        PropSheetUrlPathAction(PropSheet ps) {
            this.ps = ps;
        }

        @Override
        public void onResource(String path, UUID resourceId) {
            // A sheet named custom links to the resource's properties page, and any other name
            // links to its configuration page.
            if ("custom".equals(ps.getName())) {
                this.result = String.format("#resource/%s/configuration/properties", resourceId.toString());
            }
            else {
                this.result = String.format("#resource/%s/configuration", resourceId.toString());
            }
        }

        @Override
        public void onEnvironment(String path, UUID environmentId) {

            if (path.endsWith("/templatePropSheet")) {
                this.result = String.format("#environment/%s/configuration", environmentId.toString());
            }
            else if (path.endsWith("/propSheet")) {
                this.result = String.format("#environment/%s/configuration/properties", environmentId.toString());
            }
            else {
                // the last 36 characters of the path are taken as the prop sheet id
                this.result = String.format("#environmentPropSheet/%s/%s/%s/properties",
                        environmentId.toString(),
                        path.substring(path.length() - 36),
                        "-1");
            }
        }

        @Override
        public void onComponent(String path, UUID componentId) {
            if ("template".equals(ps.getName())) {
                this.result = String.format("#component/%s/configuration", componentId.toString());
            }
            else if (path.contains("versions")) {
                // start is 11 + 36 + 10 = 57, so for a path of the form components/<36
                // chars>/versions/<36 chars>... verId is path.substring(57, 93).
                int start = "components/".length() + 36 + "/versions/".length();
                String verId = path.substring(start, start + 36);
                this.result = String.format("#version/%s/configuration/properties", verId);
            }
            else {
                this.result = String.format("#component/%s/configuration/componentProperties", componentId.toString());
            }
        }

        @Override
        public void onApplication(String path, UUID applicationId) {
            if (path.endsWith("/templatePropSheet")) {
                this.result = String.format("#application/%s/configuration", applicationId.toString());
            }
            else {
                this.result = String.format("#application/%s/configuration/properties", applicationId.toString());
            }
        }

        @Override
        public void onAgent(String path, UUID agentId) {
            this.result = String.format("#agent/%s/configuration/agentProperties", agentId.toString());
        }

        @Override
        public void onSystem(String path) {
            this.result = "#system/properties";
        }
    }

    /**
     * A node for one root or piece. name is the key looked up in mappings, so setName changes
     * whether the node counts as secure and which sheet its link points to.
     */
    public class Trace {
        String name;
        String unresolved;
        String resolved;
        List<Trace> pieces;

        Trace(String name) {
            this.name = name;
            pieces = new ArrayList<>();
        }

        public void addPiece(Trace t) {
            pieces.add(t);
        }

        public String getUnresolved() {
            // A secure node shows a fixed mask instead of its unresolved text; getResolved does
            // not mask, and relies only on the redactor's secrets.
            if (isSecure()) {
                return "****";
            }
            return ResolutionTracer.this.redactor.redact(unresolved);
        }

        public String getResolved() {
            return ResolutionTracer.this.redactor.redact(resolved);
        }

        public Collection<Trace> getPieces() {
            // no need for secrets to leak back into this one
            if (!isSecure()) {
                return Collections.unmodifiableCollection(pieces);
            }
            return Collections.emptySet();
        }

        public void setName(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }

        public String getPropSheetUrl() {
            Mapping map = getPropMapping();
            if (map != null) {
                PropSheet ps = map.ps;
                // An unversioned sheet or a name with no registered mapping yields null.
                if (ps.isVersioned()) {
                    PropSheetUrlPathAction action = new PropSheetUrlPathAction(ps);
                    ResolutionTracer.this.pathHelper.applyActionToPersistent(ps, action);
                    return action.result;
                }
            }
            return null;
        }

        private boolean isSecure() {
            Mapping map = getPropMapping();
            if (map != null) {
                return map.secure;
            }
            return false;
        }

        private Mapping getPropMapping() {
            return ResolutionTracer.this.mappings.get(this.name);
        }
    }

    private final Map<String, Mapping> mappings;
    private final List<Trace> roots;
    private final Deque<Trace> stack;
    private final VCPathHelper pathHelper;
    private ACRedactor redactor;

    public ResolutionTracer() {
        this(VCPathHelper.getInstance());
    }

    ResolutionTracer(VCPathHelper pathHelper) {
        this.mappings = new HashMap<>();
        this.roots = new ArrayList<>();
        this.stack = new ArrayDeque<>();
        this.pathHelper = Objects.requireNonNull(pathHelper);
        this.redactor = ACRedactor.builder().build();
    }

    /**
     * Registers under both the bare name and prefix/name, e.g. name port with prefix db gives keys
     * port and db/port sharing one Mapping. Registering a key again replaces the earlier mapping.
     */
    public void registerProperty(String name, boolean secure, PropSheet mappingGroup, String prefix) {
        Mapping m = new Mapping(secure, mappingGroup);
        register(name, m);
        if (StringUtils.isNotEmpty(prefix)) {
            register(prefix+"/"+name, m);
        }
    }

    private void register(String name, Mapping m) {
        mappings.put(name, m);
    }

    public void registerRoot(String root) {
        Trace trace = new Trace(root);
        roots.add(trace);
        stack.push(trace);
    }

    /**
     * A node must already be on the stack, otherwise peek throws EmptyStackException. The new node
     * becomes the top, so nested pieces attach under it.
     */
    public void registerPiece(String pieceName) {
        Trace trace = new Trace(pieceName);
        peek().addPiece(trace);
        stack.push(trace);
    }

    /**
     * Pops the top node, so each registerRoot or registerPiece needs exactly one matching
     * registerResolved; an empty stack throws EmptyStackException.
     */
    public void registerResolved(String resolved) {
        Trace t = pop();
        t.resolved = resolved;
    }

    public void registerUnresolved(String unresolved) {
        peek().unresolved = unresolved;
    }

    public Collection<Trace> getRoots() {
        return Collections.unmodifiableCollection(roots);
    }

    /**
     * Replaces the redactor. Trace getters read this field on every call, so the new secrets also
     * apply to traces already recorded.
     */
    public void setRedactionSecrets(Collection<String> secrets) {
        this.redactor = ACRedactor.builder().addSecrets(secrets).build();
    }

    private Trace peek() throws EmptyStackException {
        Trace result = stack.peek();
        if (result == null) {
            throw new EmptyStackException();
        }
        else {
            return result;
        }
    }

    /**
     * ArrayDeque.pop throws NoSuchElementException on an empty deque; converting it makes peek and
     * pop report the same exception type.
     */
    private Trace pop() throws EmptyStackException {
        try {
            Trace result = stack.pop();
            if (result == null) {
                throw new EmptyStackException();
            }
            else {
                return result;
            }
        }
        catch (NoSuchElementException e) {
            throw new EmptyStackException();
        }
    }
}
