/*
 * JPA entity mapping table ds_dummy to one string id column; the private constructor serves the
 * persistence provider.
 */
package com.torrotix.ds.persistence.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="ds_dummy")
public class Dummy {
    @Id
    @Column(name="dummy")
    private String dummy;
    
    @SuppressWarnings("unused")
    private Dummy() {}
}
