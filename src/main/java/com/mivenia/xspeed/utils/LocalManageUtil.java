/*
 * Maps the stored language choice to a display label and to a Locale, and on save writes the
 * choice to Config and mirrors the Locale's language code into shared preferences. The automatic
 * option clears that code. saveSelectLanguage writes through SharedPreferencesUtils, so that class
 * must be initialised first.
 */
package com.mivenia.xspeed.utils;

import android.content.Context;

import com.mivenia.xspeed.model.Config;

import java.util.Locale;

public class LocalManageUtil {
    private static final String TAG = "LocalManageUtil";

    //获取系统的Locale
    public static Locale getSystemLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * 获取当前app选中的语言
     */
    public static String getSelectLanguage(Context context) {
        String lang = Config.get(context).getCurrentLanguage();
        // Any stored value other than the three labels falls back to English; a null value would
        // throw, as a string switch does on null.
        switch (lang) {
            case "自动":
                return "自动";
            case "简体中文":
                return "简体中文";
            case "English":
                return "English";
        }
        return "English";
    }

    /**
     * 获取对应的Locale值，"自动"时返回null
     */
    public static Locale getSetLanguageLocale(Context context) {
        String selLanguage = Config.get(context).getCurrentLanguage();
        Locale locale;
        // Unknown labels give null here, the same as the automatic option.
        switch (selLanguage) {
            case "English":
                locale = Locale.ENGLISH;
                break;
            case "简体中文":
                locale = Locale.CHINA;
                break;
            case "自动":
            default:
                locale = null;
        }
        return locale;
    }

    /**
     * 保存选择的语言
     */
    public static void saveSelectLanguage(Context context, String select) {

        Config.get(context).setCurrentLanguage(select);

        // Reads back the value just stored rather than the argument, so "简体中文" yields Locale.CHINA
        // and the saved code "zh".
        Locale language = getSetLanguageLocale(context);
        if(language==null){
            SharedPreferencesUtils.setString("application_language", null);
        }else{
            SharedPreferencesUtils.setString("application_language", language.getLanguage());
        }
    }
}
