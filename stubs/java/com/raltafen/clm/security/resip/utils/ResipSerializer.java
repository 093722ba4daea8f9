/** Stand-in (stubs/) for the maker's security library: the text form of objects sent by the daemon. */
package com.raltafen.clm.security.resip.utils;

import com.raltafen.clm.security.CLMSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

/** Base64 of the Java serialization. */
public final class ResipSerializer {

    private ResipSerializer() {
    }

    public static String serialize(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Throws when the text does not decode to an instance of cls. */
    public static Object deserialize(String text, Class<?> cls) throws CLMSecurityException {
        Object object;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            object = in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            throw new CLMSecurityException("RESIP_003", "Cannot deserialize a " + cls.getName() + ": " + e, e);
        }
        if (!cls.isInstance(object)) {
            throw new CLMSecurityException("RESIP_003", "Not a " + cls.getName() + ": "
                    + (object == null ? null : object.getClass().getName()));
        }
        return object;
    }
}
