/*
 * Stand-in for PublicFieldUberspect of the Velocity Tools wiki contributions, which no package
 * registry serves (velocity-tools 2.x/3.x on Maven Central do not hold it). It is the Velocity
 * uberspector that TemplatedWebhookBody names ("introspector.uberspect.class"): the default
 * introspection (methods, getters, iteration) that also reads and writes public fields, through
 * Velocity 2's own UberspectPublicFields when no getter or setter matches.
 */
package org.apache.velocity.tools.generic.introspection;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.util.introspection.Info;
import org.apache.velocity.util.introspection.UberspectImpl;
import org.apache.velocity.util.introspection.UberspectPublicFields;
import org.apache.velocity.util.introspection.VelPropertyGet;
import org.apache.velocity.util.introspection.VelPropertySet;

public class PublicFieldUberspect extends UberspectImpl {
    private final UberspectPublicFields fields = new UberspectPublicFields();

    @Override
    public void setRuntimeServices(RuntimeServices rs) {
        super.setRuntimeServices(rs);
        fields.setRuntimeServices(rs);
    }

    @Override
    public void init() {
        super.init();
        fields.init();
    }

    @Override
    public VelPropertyGet getPropertyGet(Object obj, String identifier, Info i) {
        VelPropertyGet get = super.getPropertyGet(obj, identifier, i);
        return get != null ? get : fields.getPropertyGet(obj, identifier, i);
    }

    @Override
    public VelPropertySet getPropertySet(Object obj, String identifier, Object arg, Info i) {
        VelPropertySet set = super.getPropertySet(obj, identifier, arg, i);
        return set != null ? set : fields.getPropertySet(obj, identifier, arg, i);
    }
}
