/** Stand-in (stubs/) for the maker's log anonymisation library: writes a parameter map as text with
 * the values of the listed keys masked. */
package com.raltafen.regulatory.anonymization;

import com.raltafen.regulatory.anonymization.filter.LogFilter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MapLogger {

    private List<String> keys = List.of();

    public MapLogger withKeys(List<String> keys) {
        this.keys = keys;
        return this;
    }

    /** For example {k1=v1, k2=****} when k2 is listed. */
    public String anonymize(Map<String, String> map) {
        if (map == null) {
            return "null";
        }
        return map.entrySet().stream()
                .map(e -> e.getKey() + "="
                        + (keys.contains(e.getKey()) ? LogFilter.MASK : e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
