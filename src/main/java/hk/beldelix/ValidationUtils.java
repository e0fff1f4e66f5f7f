/*
 * Checks user input. Phone numbers are checked by length per country code, with a toast naming the
 * problem. Passwords and other strings are scored or classed by the characters they contain.
 */
package hk.beldelix;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import hk.calberio.kdg.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {
    /**
     * Only length is checked, not digits: 852 and 853 need 8 characters, 86 needs 11, and 886
     * needs 10. Any other or null country code accepts any non-empty phone. For example, code 86
     * with a 10-character phone shows update_input_phone_ch and returns false.
     */
    public static boolean validatePhoneNumber(Context context, String country_code, String phone) {
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context,context.getString(R.string.update_input_phone),Toast.LENGTH_SHORT).show();
            return false;
        } else {
            if ("852".equalsIgnoreCase(country_code)) {
                if (phone.length() != 8) {
                    Toast.makeText(context,context.getString(R.string.update_input_phone_hk),Toast.LENGTH_SHORT).show();

                    return false;
                }
            } else if ("86".equalsIgnoreCase(country_code)) {
                if (phone.length() != 11) {
                    Toast.makeText(context,context.getString(R.string.update_input_phone_ch),Toast.LENGTH_SHORT).show();

                    return false;
                }
            } else if ("853".equalsIgnoreCase(country_code)) {
                if (phone.length() != 8) {
                    Toast.makeText(context,context.getString(R.string.update_input_phone_ma),Toast.LENGTH_SHORT).show();

                    return false;
                }
            } else if ("886".equalsIgnoreCase(country_code)) {
                if (phone.length() != 10) {
                    Toast.makeText(context,context.getString(R.string.update_input_phone_tw),Toast.LENGTH_SHORT).show();

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 密码强度, 范围0-5
     */
    public static int getPasswordStrength(String s) {
        Pattern p_low = Pattern.compile(".*[a-z]+.*");//是否小写
        Matcher m_low = p_low.matcher(s);
        int valueAcc_low = m_low.matches() ? 1 : 0;

        Pattern p_up = Pattern.compile(".*[A-Z]+.*");//是否大写
        Matcher m_up = p_up.matcher(s);
        int valueAcc_up = m_up.matches() ? 1 : 0;

        Pattern p_num = Pattern.compile(".*[0-9]+.*");//数字
        Matcher m_num = p_num.matcher(s);
        int valueAcc_num = m_num.matches() ? 1 : 0;

        String reg = "!|！|@|◎|#|＃|(\\$)|￥|%|％|(\\^)|……|(\\&)|※|(\\*)|×|(\\()|（|(\\))|）|_|——|(\\+)|＋|(\\|)|§";
        // Flag 2 is Pattern.CASE_INSENSITIVE. find() looks for any one symbol anywhere, whereas
        // the checks above need matches() with .* padding.
        Pattern p = Pattern.compile(reg, 2);
        Matcher m = p.matcher(s);
        int valueAcc_special = m.find() ? 1 : 0;
        int passwordStrength = valueAcc_low + valueAcc_num + valueAcc_up + valueAcc_special;
        if (s.length() > 3) {
            passwordStrength++;
        }

        return passwordStrength;
    }

    /**
     * 获取字符串的类型
     *
     * @param str 字符串
     * @return int 操作:
     * 0:其他
     * 1:纯数字
     * 2:纯字母
     * 3:字母和数字混合
     */
    public static int getCharacterType(String str) {
        // Strings shorter than 3 give 0, and so do strings longer than 20 because of the {1,20}
        // bounds. For example, "12345" gives 1, "abc12" gives 3 and "ab" gives 0.
        if (str.length() < 3) {
            return 0;
        }
        if (str.matches("^[0-9]{1,20}$")) {
            return 1;
        } else if (str.matches("^[a-zA-Z]{1,20}$")) {
            return 2;
        } else if (str.matches("^[0-9a-zA-Z]{1,20}$")) {
            return 3;
        }
        return 0;
    }
}
