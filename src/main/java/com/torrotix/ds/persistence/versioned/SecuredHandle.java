/*
 * A lightweight reference to a secured object. Its id and UDSecured subtype form its identity, and
 * its name and security resource id are fetched on demand through suppliers. Two handles are equal
 * whenever id and type match, whatever their suppliers or owner path, so handles for the same
 * object collapse together as map keys or set members. Handles are built through
 * SecuredHandleFactory or from inside this package.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.ds.security.UDSecured;

import java.util.Objects;
import java.util.function.Supplier;

public class SecuredHandle {
    private final Key key;
    private final Supplier<String> nameSupplier;
    private final String securityOwnerVCPath;
    private final Supplier<String> securityResourceIdSupplier;

    /**
     * The identity of a handle; id and type must both be non-null, so equals and hashCode never
     * meet a null field.
     */
    static class Key {
        final String id;
        final Class<? extends UDSecured> type;


        Key(String id, Class<? extends UDSecured> type) {
            this.id = id;
            Objects.requireNonNull(id, "id");
            this.type = type;
            Objects.requireNonNull(type, "type");
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj instanceof Key) {
                Key rhs = (Key) obj;
                return id.equals(rhs.id) && type.equals(rhs.type);
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Works out to 13 * (13 * 31 + idHash) + typeHash, with int overflow wrapping; 31 is
            // only the starting seed.
            int hash = 31;
            hash = 13 * hash + id.hashCode();
            hash = 13 * hash + type.hashCode();
            return hash;
        }
    }

    SecuredHandle(
            String id,
            Class<? extends UDSecured> type,
            Supplier<String> nameSupplier,
            String securityOwnerVCPath,
            Supplier<String> securityResourceIdSupplier) {

        this.key = new Key(id, type);
        this.nameSupplier = nameSupplier;
        Objects.requireNonNull(nameSupplier, "nameSupplier");
        // The owner path is the only value not null-checked, so getSecurityOwnerVCPath can return
        // null.
        this.securityOwnerVCPath = securityOwnerVCPath;
        this.securityResourceIdSupplier = securityResourceIdSupplier;
        Objects.requireNonNull(securityResourceIdSupplier, "securityResourceIdSupplier");
    }

    @Override
    public String toString() {
        return String.format("SecuredHandle{type=%s id=%s}",
                this.key.type.getSimpleName(),
                this.key.id
        );
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof SecuredHandle) {
            SecuredHandle rhs = (SecuredHandle) obj;
            return this.key.equals(rhs.key);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    public String getId() {
        return key.id;
    }

    public String getSecurityOwnerVCPath() {
        return securityOwnerVCPath;
    }

    public Class<? extends UDSecured> getType() {
        return key.type;
    }

    /**
     * Calls the supplier each time, so the name is never cached here.
     */
    public String getName() {
        return nameSupplier.get();
    }

    String getSecurityResourceId() {
        return this.securityResourceIdSupplier.get();
    }

    Key getKey() {
        return key;
    }

    /**
     * True when key.type is klass or a subtype of it; passing UDSecured.class matches every
     * handle.
     */
    boolean isInstanceOf(Class<?> klass) {
        return klass.isAssignableFrom(key.type);
    }
}
