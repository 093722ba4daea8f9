/*
 * Replaces a schema object with null during marshalling when all its own String fields are null or
 * blank, treating it as absent. Unmarshalling is a pass-through.
 */
package com.raltafen.clm.cnam.core.adapter;

import fr.sesam_vitale.xmlschemas.vitale.TypeNomDetaille;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.logging.LogUtils;

public class TypeNomDetailleAdapter extends XmlAdapter<TypeNomDetaille, TypeNomDetaille> {
  private static final Logger LOG = LogUtils.getLogger(TypeNomDetaille.class);

  @Override
  public TypeNomDetaille unmarshal(TypeNomDetaille nom) throws Exception {
    // no unmarshalling required
    return nom;
  }

  @Override
  public TypeNomDetaille marshal(TypeNomDetaille nom) throws Exception {
    if (nom == null) {
      return null;
    }
    // For example, values null, " " and "B" give a count of 1, so the object is kept. Non-String
    // fields are never checked.
    Long count = Arrays.stream(nom.getClass().getDeclaredFields()).filter(v -> v.getType().equals(String.class))
        .filter(t -> {
          try {
            t.setAccessible(true);
            return StringUtils.isNotBlank((String) t.get(nom));
          } catch (Exception e) {
            return false;
          }
        }).count();
    LOG.fine(nom.getClass().getName() + " -- " + count);
    return count > 0 ? nom : null;
  }
}
