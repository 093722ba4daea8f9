/** Stand-in (stubs/) for the maker's card library: a practice situation of the PS (only the type is used). */
package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

/** The project only keeps these in maps; no member is read. */
public class Situation implements Serializable {

    private static final long serialVersionUID = 1L;
}
