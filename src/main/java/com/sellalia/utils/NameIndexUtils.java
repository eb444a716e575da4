package com.sellalia.utils;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * The initials index of a security name, for search by initials: each Chinese character gives the
 * first letter of its pinyin, letters and digits stay ("平安银行" gives "PAYH", "50ETF购" "50ETFG").
 */
public class NameIndexUtils {

    private static Transliterator toLatin;

    public static String getIndex(String name) {
        StringBuilder index = new StringBuilder();
        if (name == null) return "";
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x80) {
                if (Character.isLetterOrDigit(c)) index.append(Character.toUpperCase(c));
            } else if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                String latin = pinyin(String.valueOf(c));
                if (!latin.isEmpty()) index.append(Character.toUpperCase(latin.charAt(0)));
            }
        }
        return index.toString();
    }

    private static synchronized String pinyin(String han) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "";
        if (toLatin == null) toLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        return toLatin.transliterate(han).trim();
    }
}
