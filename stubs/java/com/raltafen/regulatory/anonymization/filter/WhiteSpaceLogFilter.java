/** Stand-in (stubs/) for the maker's log anonymisation library: drops the whitespace between XML
 * tags. */
package com.raltafen.regulatory.anonymization.filter;

public class WhiteSpaceLogFilter implements LogFilter {

    @Override
    public String filter(String payload) {
        return payload.replaceAll(">\\s+<", "><");
    }
}
