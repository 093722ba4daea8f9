/*
 * Serializable holder of two status flags, both false at creation, with Lombok-generated
 * accessors, equality, hashing and string form.
 */
package com.raltafen.clm.cnam.core;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CNAMTransaction implements Serializable {
    private static final long serialVersionUID = 113459763L;
    private boolean initialized = false;
    private boolean checked = false;
}
