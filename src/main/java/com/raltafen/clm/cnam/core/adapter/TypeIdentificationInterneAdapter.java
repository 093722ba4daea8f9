/*
 * Marshals a schema object as null when none of its declared String fields holds non-blank text,
 * so it is treated as absent. The reverse direction simply returns the object.
 */
package com.raltafen.clm.cnam.core.adapter;

import fr.sesam_vitale.xmlschemas.vitale.TypeIdentificationInterne;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.logging.LogUtils;

public class TypeIdentificationInterneAdapter extends XmlAdapter<TypeIdentificationInterne, TypeIdentificationInterne> {
  private static final Logger LOG = LogUtils.getLogger(TypeIdentificationInterne.class);

  @Override
  public TypeIdentificationInterne unmarshal(TypeIdentificationInterne identification) throws Exception {
    // no unmarshalling required
    return identification;
  }

  @Override
  public TypeIdentificationInterne marshal(TypeIdentificationInterne identification) throws Exception {
    if (identification == null) {
      return null;
    }
    // Inherited fields are not part of getDeclaredFields, so values set only on a superclass do
    // not count. An unreadable field is counted as blank.
    Long count = Arrays.stream(identification.getClass().getDeclaredFields()).filter(v -> v.getType().equals(String.class))
        .filter(t -> {
          try {
            t.setAccessible(true);
            return StringUtils.isNotBlank((String) t.get(identification));
          } catch (Exception e) {
            return false;
          }
        }).count();
    // The log line gives the class name and how many String fields had text, at FINE level.
    LOG.fine(identification.getClass().getName() + " -- " + count);
    return count > 0 ? identification : null;
  }
}
