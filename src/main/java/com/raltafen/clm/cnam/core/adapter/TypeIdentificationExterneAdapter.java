/*
 * Marshals a schema object as null when every String field it declares is null or whitespace, so
 * it is treated as absent. Unmarshalling returns the object as received.
 */
package com.raltafen.clm.cnam.core.adapter;

import fr.sesam_vitale.xmlschemas.vitale.TypeIdentificationExterne;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.logging.LogUtils;

public class TypeIdentificationExterneAdapter extends XmlAdapter<TypeIdentificationExterne, TypeIdentificationExterne> {
  private static final Logger LOG = LogUtils.getLogger(TypeIdentificationExterne.class);

  @Override
  public TypeIdentificationExterne unmarshal(TypeIdentificationExterne identification) throws Exception {
    // no unmarshalling required
    return identification;
  }

  @Override
  public TypeIdentificationExterne marshal(TypeIdentificationExterne identification) throws Exception {
    if (identification == null) {
      return null;
    }
    // Only String fields of the runtime class itself are read, by reflection. Each counts when
    // StringUtils.isNotBlank holds, so null, "" and " " are excluded and "X" is included.
    Long count = Arrays.stream(identification.getClass().getDeclaredFields()).filter(v -> v.getType().equals(String.class))
        .filter(t -> {
          try {
            t.setAccessible(true);
            return StringUtils.isNotBlank((String) t.get(identification));
          } catch (Exception e) {
            return false;
          }
        }).count();
    LOG.fine(identification.getClass().getName() + " -- " + count);
    // Any count above zero keeps the original object; zero yields null.
    return count > 0 ? identification : null;
  }
}
