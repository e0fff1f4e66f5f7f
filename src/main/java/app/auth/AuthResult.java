/*
 * Builds the pay-auth reply object from the server's XML text, or a failure object when no reply
 * came. success flattens the document into a map from innermost tag name to trimmed text and
 * copies the known fields. It then checks sign against a signature computed with the merchant
 * secret over the remaining entries. A parse error falls back to failure, so callers get an object
 * whose code is set.
 */
package app.auth;

import android.content.Context;
import android.util.Xml;

import app.device.MessageLookup;

import com.qualevia.tapngosdk.security.SignatureGenerator;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;

/**
 * Reply of the pay-auth call. The reply is a flat XML document; it counts as verified only when its
 * sign is the HMAC-SHA512 of its other fields, keyed with the merchant secret.
 */
public class AuthResult {
    public boolean verified;
    public String code;
    public String message;
    public String transactionId;
    public String sign;
    public String totalAmount;
    public String currency;

    public static AuthResult success(String response, String secretKey, Context context) {
        HashMap<String, String> fields = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));
            String tag = null;
            // Text is stored under the most recently opened tag only. A later tag with the same
            // name overwrites an earlier one. Whitespace-only text, and text after a closing tag,
            // is not stored.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null && parser.getText().trim().length() > 0) {
                    fields.put(tag, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            return failure(context);
        }
        AuthResult result = new AuthResult();
        result.code = fields.get("code");
        result.message = fields.get("message");
        result.transactionId = fields.get("transactionId");
        result.totalAmount = fields.get("totalAmount");
        result.currency = fields.get("currency");
        // sign is taken out of the map before signing, so the signature covers every other tag in
        // the reply, including tags not copied into fields here.
        result.sign = fields.remove("sign");
        try {
            result.verified = result.sign != null && result.sign.equalsIgnoreCase(
                    new SignatureGenerator(SignatureGenerator.HashType.HashTypeHMACSHA512, secretKey).signParams(fields));
        } catch (Exception e) {
            result.verified = false;
        }
        if (result.code == null) {
            result.code = "API999";
        }
        return result;
    }

    /**
     * The request did not reach the server or got no reply.
     */
    public static AuthResult failure(Context context) {
        AuthResult result = new AuthResult();
        result.code = "API998";
        result.message = MessageLookup.getMessage("SM100", context);
        return result;
    }
}
