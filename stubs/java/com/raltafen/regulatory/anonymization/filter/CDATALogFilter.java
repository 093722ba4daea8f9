/** Stand-in (stubs/) for the maker's log anonymisation library: masks the content of CDATA
 * sections. */
package com.raltafen.regulatory.anonymization.filter;

public class CDATALogFilter implements LogFilter {

    @Override
    public String filter(String payload) {
        return payload.replaceAll("(?s)<!\\[CDATA\\[.*?]]>", "<![CDATA[" + MASK + "]]>");
    }
}
