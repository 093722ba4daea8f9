/*
 * During marshalling, turns a schema object with no non-blank String field into null so it is
 * treated as absent. Objects read back from XML pass through untouched.
 */
package com.raltafen.clm.cnam.core.adapter;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.logging.LogUtils;

import siram.beneficiaire.MatriculeSEREQALD;

public class MatriculeSEREQALDAdapter extends XmlAdapter<MatriculeSEREQALD, MatriculeSEREQALD> {
  private static final Logger LOG = LogUtils.getLogger(MatriculeSEREQALD.class);

  @Override
  public MatriculeSEREQALD unmarshal(MatriculeSEREQALD matricule) throws Exception {
    // no unmarshalling required
    return matricule;
  }

  @Override
  public MatriculeSEREQALD marshal(MatriculeSEREQALD matricule) throws Exception {
    if (matricule == null) {
      return null;
    }
    // Only fields declared on the object's own class are inspected, through reflection with access
    // forced open. Null and whitespace-only values do not count, and any reflection failure makes
    // that field count as empty.
    Long count =
        Arrays.stream(matricule.getClass().getDeclaredFields())
            .filter(v -> v.getType().equals(String.class))
            .filter(
                t -> {
                  try {
                    t.setAccessible(true);
                    return StringUtils.isNotBlank((String) t.get(matricule));
                  } catch (Exception e) {
                    return false;
                  }
                })
            .count();
    LOG.fine(matricule.getClass().getName() + " -- " + count);
    return count > 0 ? matricule : null;
  }
}
