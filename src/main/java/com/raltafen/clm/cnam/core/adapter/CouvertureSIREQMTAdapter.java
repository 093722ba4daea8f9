/*
 * Adapts a schema object during marshalling so that an instance whose String fields are all null
 * or blank is written as absent. Unmarshalling passes the object through unchanged.
 */
package com.raltafen.clm.cnam.core.adapter;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.logging.LogUtils;

import siram.beneficiaire.CouvertureSIREQMT;

public class CouvertureSIREQMTAdapter extends XmlAdapter<CouvertureSIREQMT, CouvertureSIREQMT> {
  private static final Logger LOG = LogUtils.getLogger(CouvertureSIREQMT.class);

  @Override
  public CouvertureSIREQMT unmarshal(CouvertureSIREQMT couverture) throws Exception {
    // no unmarshalling required
    return couverture;
  }

  @Override
  public CouvertureSIREQMT marshal(CouvertureSIREQMT couverture) throws Exception {
    if (couverture == null) {
      return null;
    }
    // Counts the String fields declared directly on the runtime class that hold non-blank text.
    // Inherited fields and non-String fields, such as nested objects, are never examined.
    Long count =
        Arrays.stream(couverture.getClass().getDeclaredFields())
            .filter(v -> v.getType().equals(String.class))
            .filter(
                t -> {
                  // A field that cannot be made accessible or read counts as blank rather than
                  // failing the marshal.
                  try {
                    t.setAccessible(true);
                    return StringUtils.isNotBlank((String) t.get(couverture));
                  } catch (Exception e) {
                    return false;
                  }
                })
            .count();
    LOG.fine(couverture.getClass().getName() + " -- " + count);
    return count > 0 ? couverture : null;
  }
}
