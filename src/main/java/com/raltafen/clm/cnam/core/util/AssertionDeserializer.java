package com.raltafen.clm.cnam.core.util;

import com.raltafen.clm.security.CLMSecurityException;
import com.raltafen.clm.security.resip.utils.ResipSerializer;
import com.raltafen.clm.tools.assertion.model.SAMLData;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;

/**
 * The Class AssertionDeserializer the helper class to deserialize an assertion, either in the old
 * version ({@link com.raltafen.clm.security.remote.SAMLData}) or in the new {@link com.raltafen.clm.tools.assertion.model.SAMLData}
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AssertionDeserializer {

	/**
	 * Deserialize an SAMLData (either old or new format)
	 * @param assertion the serialized SAMLData
	 * @return a deserialized SAMLData
	 */
	public static SAMLData deserialize(String assertion) throws CLMSecurityException {
		SAMLData data = new SAMLData();
		try {
			// The new format is tried first. A CLMSecurityException from it is taken to mean the
			// text is in the old format.
			data = (SAMLData) ResipSerializer.deserialize(assertion, SAMLData.class);
		} catch (CLMSecurityException exception) {
			// This call sits outside the try, so if the old format also fails, its exception
			// reaches the caller.
			Object oldData = ResipSerializer
					.deserialize(assertion, com.raltafen.clm.security.remote.SAMLData.class);
			// Only properties with matching names and compatible types are copied onto the empty
			// new instance.
			BeanUtils.copyProperties(oldData, data);
		}
		return data;
	}
}
