/** Stand-in (stubs/) for the maker's security library: the old format of the PS assertion data. */
package com.raltafen.clm.security.remote;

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
 * Old format of the PS assertion data, still sent by older daemons: the same properties as the
 * tools model SAMLData (copied over by name). Serializable: the element travels as XML text.
 */
@Getter
@Setter
public class SAMLData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private transient Node assertionPS;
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
