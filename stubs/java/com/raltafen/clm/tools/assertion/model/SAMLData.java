/** Stand-in (stubs/) for the maker's assertion library: a PS assertion and what it was made with. */
package com.raltafen.clm.tools.assertion.model;

import com.raltafen.clm.tools.assertion.AssertionDom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

/**
 * A PS assertion: its ID, its DOM element, when it was made and its issuer (the certificate issuer
 * DN). Serializable: the element travels as XML text.
 */
@Getter
@Setter
public class SAMLData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    // filled by the applet's thread in DIRECT mode
    private transient volatile Node assertionPS;
    private Date assertionPSDate;
    private String assertionPSIssuer;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(assertionPS == null ? null : AssertionDom.toText(assertionPS));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String xml = (String) in.readObject();
        assertionPS = xml == null ? null : AssertionDom.fromText(xml);
    }
}
