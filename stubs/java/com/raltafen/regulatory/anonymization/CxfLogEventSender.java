/** Stand-in (stubs/) for the maker's log anonymisation library: a CXF log sender that runs the
 * message payload through its filters in order, then logs the event (type, address, payload). */
package com.raltafen.regulatory.anonymization;

import com.raltafen.regulatory.anonymization.filter.LogFilter;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.apache.cxf.ext.logging.event.LogEvent;
import org.apache.cxf.ext.logging.event.LogEventSender;

@Log4j2
public class CxfLogEventSender implements LogEventSender {

    private final List<LogFilter> filters = new ArrayList<>();

    public CxfLogEventSender withFilter(LogFilter filter) {
        filters.add(filter);
        return this;
    }

    @Override
    public void send(LogEvent event) {
        String payload = event.getPayload();
        if (payload != null) {
            for (LogFilter filter : filters) {
                payload = filter.filter(payload);
            }
            event.setPayload(payload);
        }
        log.info("{} {}\n{}", event.getType(), event.getAddress(), event.getPayload());
    }
}
