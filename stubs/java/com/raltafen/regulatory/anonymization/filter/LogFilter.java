/** Stand-in (stubs/) for the maker's log anonymisation library: one step rewriting a logged
 * payload. */
package com.raltafen.regulatory.anonymization.filter;

public interface LogFilter {

    /** What replaces a masked value. */
    String MASK = "****";

    String filter(String payload);
}
