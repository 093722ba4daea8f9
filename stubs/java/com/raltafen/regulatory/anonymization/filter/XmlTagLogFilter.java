/** Stand-in (stubs/) for the maker's log anonymisation library: inside an element named in parents,
 * masks the content of the elements named in tags. Names are compared without their namespace
 * prefix; attributes are kept. */
package com.raltafen.regulatory.anonymization.filter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmlTagLogFilter implements LogFilter {

    /** Comments, CDATA, declarations and processing instructions (no name group), or a start or
     * end tag: group 1 "/" of an end tag, group 2 the local name, group 3 "/" of an empty tag. */
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<!\\[CDATA\\[.*?]]>|<[?!][^>]*>"
            + "|<(/?)(?:[\\w.-]+:)?([\\w.-]+)(?:[^>\"']|\"[^\"]*\"|'[^']*')*?(/?)>",
            Pattern.DOTALL);

    private final List<String> parents;
    private final List<String> tags;

    public XmlTagLogFilter(List<String> parents, List<String> tags) {
        this.parents = parents;
        this.tags = tags;
    }

    @Override
    public String filter(String payload) {
        StringBuilder out = new StringBuilder();
        Matcher m = TAG.matcher(payload);
        int depth = 0; // parent elements open at this point
        int copied = 0; // payload copied to out up to here
        String masked = null; // name of the element being masked
        int nested = 0; // open elements of that name inside it, itself included
        int maskStart = 0;
        while (m.find()) {
            String name = m.group(2);
            if (name == null || !m.group(3).isEmpty()) {
                continue;
            }
            boolean end = !m.group(1).isEmpty();
            if (masked != null) {
                if (name.equals(masked)) {
                    nested += end ? -1 : 1;
                }
                if (nested == 0) {
                    out.append(payload, copied, maskStart);
                    out.append(m.start() > maskStart ? MASK : "");
                    copied = m.start();
                    masked = null;
                }
            } else if (depth > 0 && !end && tags.contains(name)) {
                masked = name;
                nested = 1;
                maskStart = m.end();
            } else if (parents.contains(name)) {
                depth = end ? Math.max(0, depth - 1) : depth + 1;
            }
        }
        if (masked != null) {
            // unterminated element (cut payload): mask up to the end
            return out.append(payload, copied, maskStart).append(MASK).toString();
        }
        return out.append(payload, copied, payload.length()).toString();
    }
}
