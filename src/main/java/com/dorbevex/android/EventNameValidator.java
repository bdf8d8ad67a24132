package com.dorbevex.android;

import com.dorbevex.android.internal.utils.Ln;

class EventNameValidator {

	/**
	 * Warnings are logged under the DorbeVex tag, not this class's name.
	 */
	private static final String TAG = DorbeVex.class.getSimpleName();
	private static final int MAX_SIZE_LENGTH = 255;
	
	/**
	 * Return the same String if its byte length is < MAX_SIZE_LENGTH, else truncate it to at most MAX_SIZE_LENGTH - 1 bytes, ending on a whole character.
	 * If name is null or blank, return null
	 * @param name the name to be validated and truncated if needed.
	 * @return the same String if its byte length is < MAX_SIZE_LENGTH, else the truncated String.
	 */
	 public static String validateEventName(String name) {
        if(name == null || name.trim().length() == 0){
            return null;
        }
		// The length is measured in bytes of the default charset, not in characters. Example: a
		// 254-byte name is returned unchanged, while a 300-byte name keeps only its first 254
		// bytes.
		if (name.getBytes().length < MAX_SIZE_LENGTH) {
			return name;
		} else {
            Ln.w(TAG, "Name too long; truncate name" + name);
			// truncate name!
			byte[] nameBytes = name.getBytes();
			byte[] truncatedBytes = new byte[MAX_SIZE_LENGTH - 1];
			// A cut inside a multibyte UTF-8 character moves back to that character's first byte.
			int end = MAX_SIZE_LENGTH - 1;
			while (end > 0 && (nameBytes[end] & 0xC0) == 0x80) {
				end--;
			}

			for (int i = 0; i < MAX_SIZE_LENGTH - 1; i++) {
				truncatedBytes[i] = nameBytes[i];
			}

			return new String(truncatedBytes, 0, end);
		}
	}
}
