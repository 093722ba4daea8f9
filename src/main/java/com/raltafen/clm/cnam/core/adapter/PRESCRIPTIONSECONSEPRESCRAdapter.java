/*
 * Filters out empty instances of a schema object at marshal time: if none of its directly declared
 * String fields has non-blank text, null is returned in its place. Unmarshalling hands the object
 * back unchanged.
 */
package com.raltafen.clm.cnam.core.adapter;

import ir.conseprescr.PRESCRIPTIONSECONSEPRESCR;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.logging.LogUtils;

public class PRESCRIPTIONSECONSEPRESCRAdapter
    extends XmlAdapter<PRESCRIPTIONSECONSEPRESCR, PRESCRIPTIONSECONSEPRESCR> {
  private static final Logger LOG = LogUtils.getLogger(PRESCRIPTIONSECONSEPRESCR.class);

  @Override
  public PRESCRIPTIONSECONSEPRESCR unmarshal(PRESCRIPTIONSECONSEPRESCR prescription) throws Exception {
    // no unmarshalling required
    return prescription;
  }

  @Override
  public PRESCRIPTIONSECONSEPRESCR marshal(PRESCRIPTIONSECONSEPRESCR prescription) throws Exception {
    if (prescription == null) {
      return null;
    }
    // Numeric, date or nested-object fields with values are ignored here. An instance filled only
    // through such fields still counts 0 and is dropped.
    Long count =
        Arrays.stream(prescription.getClass().getDeclaredFields())
            .filter(v -> v.getType().equals(String.class))
            .filter(
                t -> {
                  try {
                    t.setAccessible(true);
                    // Fields that throw on access are treated as blank instead of propagating the
                    // exception.
                    return StringUtils.isNotBlank((String) t.get(prescription));
                  } catch (Exception e) {
                    return false;
                  }
                })
            .count();
    LOG.fine(prescription.getClass().getName() + " -- " + count);
    return count > 0 ? prescription : null;
  }
}
