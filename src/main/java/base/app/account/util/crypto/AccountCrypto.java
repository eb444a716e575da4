package base.app.account.util.crypto;

import android.text.TextUtils;

/**
 * Shows a saved account masked in the account field and maps the field's text back to the
 * account that is sent.
 */
public class AccountCrypto {

    /** "12345678" -> "123**678"; short accounts stay as they are. */
    public static String mask(String account) {
        if (account == null || account.length() <= 6) {
            return account;
        }
        StringBuilder masked = new StringBuilder(account.substring(0, 3));
        for (int i = 6; i < account.length(); i++) {
            masked.append('*');
        }
        return masked.append(account.substring(account.length() - 3)).toString();
    }

    /** The saved account while the field still shows its masked form, else what was typed. */
    public static String unmask(String typed, String saved) {
        if (!TextUtils.isEmpty(saved) && TextUtils.equals(typed, mask(saved))) {
            return saved;
        }
        return typed;
    }

    /** Null-safe text equality. */
    public static boolean equals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /** Null or "". */
    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /** A plain decimal number such as "0.0650"; null, "", "市价" and "1e3" are not. */
    public static boolean isNumber(String s) {
        return s != null && s.matches("\\d+(\\.\\d+)?");
    }
}
