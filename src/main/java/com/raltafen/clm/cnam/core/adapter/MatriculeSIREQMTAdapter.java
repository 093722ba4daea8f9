/*
 * Drops an empty schema object at marshal time by returning null when none of its own String
 * fields holds visible text. Unmarshalling is an identity step.
 */
package com.raltafen.clm.cnam.core.adapter;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.common.logging.LogUtils;

import siram.beneficiaire.MatriculeSIREQMT;

public class MatriculeSIREQMTAdapter extends XmlAdapter<MatriculeSIREQMT, MatriculeSIREQMT> {
  private static final Logger LOG = LogUtils.getLogger(MatriculeSIREQMT.class);

  @Override
  public MatriculeSIREQMT unmarshal(MatriculeSIREQMT matricule) throws Exception {
    // no unmarshalling required
    return matricule;
  }

  @Override
  public MatriculeSIREQMT marshal(MatriculeSIREQMT matricule) throws Exception {
    if (matricule == null) {
      return null;
    }
    // For example, three String fields set to null, "" and "\t" give 0, so null comes back.
    // Setting one of them to "A" gives 1, and the object is written as is.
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
