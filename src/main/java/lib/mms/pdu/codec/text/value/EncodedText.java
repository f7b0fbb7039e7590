package lib.mms.pdu.codec.text.value;

import java.io.UnsupportedEncodingException;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;

/**
 * A header text value of a multimedia message, held as UTF-8 bytes.
 */
public class EncodedText extends EncodedStringValue {

	public EncodedText(String text) throws UnsupportedEncodingException {
		super(CharacterSets.UTF_8, text.getBytes("UTF-8"));
	}
}
