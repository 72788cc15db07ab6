/*
 * Converts a JavaHomeInfoList to and from a JSON object holding a directory, an array of member
 * objects and optional active and configured names. Each member is passed through the
 * SerializationContext, which handles it as a JavaHomeInfo, so this class only deals with the list
 * around them. Both directions enforce the same rule: a non-null active or configured name must
 * equal the name of some member, or the call fails. serialize reports a breach with
 * IllegalArgumentException, and deserialize reports it with MessageDeserializationException.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.JavaHomeInfoList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Type serializer for JavaHomeInfoList instances.
 */
class TypeSerializerJavaHomeList
        extends TypeSerializerBaseJSONObjectSingleType {
    private static final String ACTIVE = "active";
    private static final String CONFIGURED = "configured";
    private static final String DIRECTORY = "directory";
    private static final String MEMBERS = "members";

    /**
     * Constructor.
     */
    TypeSerializerJavaHomeList() {
        super(JavaHomeInfoList.class);
    }

    @Override
    public JSONObject serialize(
            Object object,
            Object root,
            SerializationContext context) throws JSONException {
        JavaHomeInfoList msg = (JavaHomeInfoList) object;

        String directory = msg.getDirectory();
        checkSerializedString("directory", directory);

        JSONArray members = new JSONArray();
        // Members are serialized in list order, so each array position matches the position in the
        // message.
        for (JavaHomeInfo member : msg.getMembers()) {
            JSONObject jsonMember = (JSONObject) context.serialize(member);
            members.put(jsonMember);
        }

        String active = msg.getActive();
        if (active != null) {
            checkSerializedString("active member name", active);
            // Membership is checked by name against the message's members: with members named a
            // and b, an active name of c throws.
            checkSerializedListMembership("active member name", msg.getMembers(), active);
        }

        String configured = msg.getConfigured();
        if (configured != null) {
            checkSerializedString("configured member name", configured);
            checkSerializedListMembership("configured member name", msg.getMembers(), configured);
        }

        JSONObject o = (JSONObject) root;

        o.put(DIRECTORY, directory);
        o.put(MEMBERS, members);

        // Active and configured keys are written only when set, so a null leaves the key out of
        // the JSON.
        if (active != null) {
            o.put(ACTIVE, active);
        }

        if (configured != null) {
            o.put(CONFIGURED, configured);
        }

        return o;
    }

    @Override
    public JavaHomeInfoList deserialize(
            Class<?> type,
            Object root,
            SerializationContext context) throws JSONException,
            MessageDeserializationException {
        JSONObject o = (JSONObject) root;

        String directory = getString(o, DIRECTORY);
        checkDeserializedString("directory", directory);

        // The member list must be fully built before the membership checks below, because they
        // search this deserialized list, not the raw JSON.
        List<JavaHomeInfo> members = new ArrayList<JavaHomeInfo>();
        JSONArray array = getArray(o, MEMBERS);
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException if an array element is not an object.
            JSONObject jsonMember = array.getJSONObject(i);
            JavaHomeInfo member = context.deserialize(JavaHomeInfo.class, jsonMember);
            members.add(member);
        }

        String active = optString(o, ACTIVE);
        if (active != null) {
            checkDeserializedString("active member name", active);
            checkDeserializedListMembership("active member name", members, active);
        }

        String configured = optString(o, CONFIGURED);
        if (configured != null) {
            checkDeserializedString("configured member name", configured);
            checkDeserializedListMembership("configured member name", members, configured);
        }

        JavaHomeInfoList msg = new JavaHomeInfoList();
        msg.setDirectory(directory);
        msg.setMembers(members);
        msg.setActive(active);
        msg.setConfigured(configured);

        return msg;
    }

    /**
     * Checks the serialized message for list members.
     */
    private void checkSerializedListMembership(String label, List<JavaHomeInfo> members, String input) {
        // Linear scan comparing input with each member's name: a member with a null name never
        // matches, and an empty list fails for any input.
        boolean found = false;
        for (JavaHomeInfo member : members) {
            if (input.equals(member.getName())) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException(label + " not in member list");
        }
    }

    /**
     * Checks the de-serialized message for list members.
     */
    private void checkDeserializedListMembership(String label, List<JavaHomeInfo> members, String input)
            throws MessageDeserializationException {
        // Same scan as checkSerializedListMembership, but a miss is reported as bad input instead
        // of an invalid argument.
        boolean found = false;
        for (JavaHomeInfo member : members) {
            if (input.equals(member.getName())) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new MessageDeserializationException(label + " not in member list");
        }
    }
}
