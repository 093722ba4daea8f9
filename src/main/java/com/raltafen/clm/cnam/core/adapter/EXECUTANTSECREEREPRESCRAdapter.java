/*
 * Replaces a schema object whose String fields carry no text with null when marshalling, so an
 * empty instance is treated as absent. Unmarshalling returns the object as given.
 */
package com.raltafen.clm.cnam.core.adapter;

import ir.creerepresc.EXECUTANTSECREEREPRESCR;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.logging.LogUtils;

public class EXECUTANTSECREEREPRESCRAdapter
    extends XmlAdapter<EXECUTANTSECREEREPRESCR, EXECUTANTSECREEREPRESCR> {
  private static final Logger LOG = LogUtils.getLogger(EXECUTANTSECREEREPRESCR.class);

  @Override
  public EXECUTANTSECREEREPRESCR unmarshal(EXECUTANTSECREEREPRESCR executant) throws Exception {
    // no unmarshalling required
    return executant;
  }

  @Override
  public EXECUTANTSECREEREPRESCR marshal(EXECUTANTSECREEREPRESCR executant) throws Exception {
    if (executant == null) {
      return null;
    }
    // For example, String fields holding "  ", null and "12" give a count of 1, and the object is
    // kept. If every String field is null or whitespace, the count is 0 and null is returned.
    Long count =
        Arrays.stream(executant.getClass().getDeclaredFields())
            .filter(v -> v.getType().equals(String.class))
            .filter(
                t -> {
                  try {
                    t.setAccessible(true);
                    return StringUtils.isNotBlank((String) t.get(executant));
                  } catch (Exception e) {
                    return false;
                  }
                })
            .count();
    // Logged at FINE under a logger named after the schema class rather than the adapter.
    LOG.fine(executant.getClass().getName() + " -- " + count);
    return count > 0 ? executant : null;
  }
}
