/*
 * Grants the mapping list only to callers holding the "Read Artifact Set List" action, checked
 * inside a begin/end transaction pair; the assert variant throws CodestationSecurityException when
 * that check fails, and start and stop do nothing.
 */
package com.torrotix.ds.repl.codestation;

import static java.util.Objects.requireNonNull;

import com.ibm.uclab.csrepl.asm.security.AsmSecurity;
import com.ibm.uclab.csrepl.exceptions.CodestationSecurityException;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.security.SecuritySchemaHelper;

public class AsmSecurityUCD implements AsmSecurity {

    private final UDTxManagerReference txman;

    public AsmSecurityUCD() {
        this(UDTxManagerReference.INSTANCE);
    }

    /**
     * This constructor takes the concrete UDTxManagerReference type rather than the
     * TxManagerReference interface, and rejects null.
     */
    AsmSecurityUCD(UDTxManagerReference txman) {
        this.txman = requireNonNull(txman);
    }

    @Override
    public boolean canGetMappings() {
        txman.begin();
        try {
            SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
            return helper.hasAction("Read Artifact Set List", null);
        } finally {
            txman.end();
        }
    }

    @Override
    public void assertCanGetMappings() {
        if (!canGetMappings()) {
            throw new CodestationSecurityException("Access denied: getMappings");
        }
    }

    @Override
    public void start() {
        /* nothing to do */
    }

    @Override
    public void stop() {
        /* nothing to do */
    }

}
