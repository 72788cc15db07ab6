/*
 * Hibernate user type that stores a PropSheet in one CLOB column as JSON. Writes serialize the
 * sheet with PropSheetResource's export JSON, and reads import that JSON into a freshly created
 * sheet. Every copy Hibernate asks for (deepCopy, assemble, disassemble, replace) builds a new
 * sheet, so a snapshot never shares an instance with the entity. Equality and hashing look only at
 * the property map, so dirty checking reacts to property changes and not to other sheet fields.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.JSONOutputType;

import java.io.Serializable;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.codehaus.jettison.json.JSONObject;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.ClobType;
import org.hibernate.usertype.UserType;

public class PropSheetType implements UserType {

    @Override
    public Object deepCopy(Object value)
    throws HibernateException {
        // Only the name and the property values are carried into the new sheet. Each value is
        // copied with its name, value, secure flag and description. Null maps to null.
        PropSheet result = null;
        if (value != null) {
            PropSheet propSheet = (PropSheet) value;
            result = PropSheet.create();
            result.setName(propSheet.getName());
            for (PropValue propValue : propSheet.getPropValueList()) {
                result.addPropValue(copyPropValue(propValue));
            }
        }
        return result;
    }

    private PropValue copyPropValue(PropValue original) {
        PropValue result = new PropValue(original.getName(), original.getValue(), original.isSecure());
        result.setDescription(original.getDescription());
        return result;
    }

    @Override
    public Object assemble(Serializable cached, Object owner)
    throws HibernateException {
        return deepCopy(cached);
    }

    @Override
    public Serializable disassemble(Object value)
    throws HibernateException {
        return (Serializable) deepCopy(value);
    }

    @Override
    public boolean equals(Object x, Object y)
    throws HibernateException {
        // Two nulls are equal. A null compared with a non-null sheet is unequal, so setting or
        // clearing the column counts as a change.
        boolean result = false;
        if (x != null &&
            y != null) {
            PropSheet xPropSheet = (PropSheet) x;
            PropSheet yPropSheet = (PropSheet) y;

            return xPropSheet.getPropMap().equals(yPropSheet.getPropMap());
        }
        else if (x == null &&
                y == null) {
            result = true;
        }

        return result;
    }

    @Override
    public int hashCode(Object x)
    throws HibernateException {
        // A null sheet hashes to 0, consistent with two nulls being equal.
        int result = 0;
        if (x != null) {
            result = ((PropSheet) x).getPropMap().hashCode();
        }
        return result;
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Object nullSafeGet(ResultSet rs,
            String[] names,
            SharedSessionContractImplementor session,
            Object owner)
    throws HibernateException,
    SQLException
    {
        // Only the first column name is read, matching the single type returned by sqlTypes. A
        // NULL CLOB yields a null sheet.
        Clob clobValue = rs.getClob(names[0]);
        PropSheet result = null;
        if (clobValue != null) {
            try {
                String jsonString = IO.readText(clobValue.getCharacterStream());
                JSONObject propSheetJson = new JSONObject(jsonString);
                result = PropSheet.create();
                PropSheetResource.getInstance().importPropSheet(result, propSheetJson, false);
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to deserialize PropSheet from JSON", e);
            }
        }
        return result;
    }

    @Override
    public void nullSafeSet(PreparedStatement st,
            Object value,
            int index,
            SharedSessionContractImplementor session)
    throws HibernateException,
    SQLException
    {
        if (value == null) {
            // A null sheet is written as SQL NULL, which nullSafeGet reads back as null.
            st.setClob(index, (Clob) null);
        }
        else {
            try {
                JSONObject propSheetJson = PropSheetResource.getInstance().toJSON((PropSheet) value,
                        JSONOutputType.EXPORT);
                String propSheetJsonString = propSheetJson.toString();
                // The length passed is the character count of the JSON string, which suits a
                // character stream.
                st.setCharacterStream(index, IO.reader(propSheetJsonString), propSheetJsonString.length());
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to serialize PropSheet to JSON", e);
            }
        }
    }

    @Override
    public Object replace(Object original,
            Object target,
            Object owner)
    throws HibernateException {
        return deepCopy(original);
    }

    @Override
    public Class<?> returnedClass() {
        return PropSheet.class;
    }

    @Override
    public int[] sqlTypes() {
        // One column, using the SQL type code of Hibernate's CLOB type.
        return new int[] { ClobType.INSTANCE.sqlType() };
    }
}
