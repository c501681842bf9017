/*
 * Holds the current language and its texts, which are loaded from a properties file when the class
 * is initialised and again on each switch. t reads the loaded texts and falls back to the caller's
 * default. setLanguage reloads the texts, saves the normalised code and then runs the registered
 * listeners.
 */
package com.elnovia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

/**
 * 界面文本的多语言支持。
 * <p>
 * 每种语言一个 UTF-8 文件：com/elnovia/i18n/messages_&lt;code&gt;.properties（"pt-BR" 对应 messages_pt_BR）。
 * 简体中文（zh-CN）没有文件，直接使用代码中给出的默认文本。
 * 当前语言保存在用户偏好中，下次启动沿用；未选择过时取系统语言。
 */
public final class I18n {
    private static final String PREF_KEY = "language";
    private static final Set<String> RTL_LANGUAGES = Set.of("ar", "fa", "he", "ur");
    /**
     * Copy-on-write, so a listener may register while setLanguage is iterating over the list.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private static volatile String languageCode;
    private static volatile Properties texts;

    static {
        Preferences prefs = Preferences.userNodeForPackage(I18n.class);
        // When nothing has been saved, the system locale's tag is loaded the same way as a chosen
        // code.
        load(prefs.get(PREF_KEY, Locale.getDefault().toLanguageTag()));
    }

    private I18n() {
    }

    /**
     * 当前语言的文本；当前语言没有该键时返回调用方给出的默认文本（简体中文）。
     */
    public static String t(String key, String defaultText) {
        // When no file was found the Properties are empty, so every key falls back to defaultText.
        return texts.getProperty(key, defaultText);
    }

    public static String getLanguageCode() {
        return languageCode;
    }

    /**
     * 保存所选语言，并通知所有监听器（主窗口据此重建界面）。
     */
    public static void setLanguage(String code) {
        load(code);
        Preferences prefs = Preferences.userNodeForPackage(I18n.class);
        // This stores the normalised tag produced by load, so passing pt_BR saves pt-BR.
        prefs.put(PREF_KEY, languageCode);
        try {
            prefs.flush();
        } catch (Exception e) {
            // A failed flush is only reported; the new language stays active for this run.
            System.err.println("保存语言设置失败: " + e.getMessage());
        }
        // The listeners run after the texts are replaced, so they read the new language, and they
        // run on the caller's thread.
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    public static boolean isRtl() {
        return RTL_LANGUAGES.contains(Locale.forLanguageTag(languageCode).getLanguage());
    }

    public static void addLanguageChangeListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    /**
     * Tries the full code first ("pt-BR" → messages_pt_BR), then the language alone ("en-US" →
     * messages_en). No file at all leaves only the defaults, as for zh-CN.
     */
    private static void load(String code) {
        // Underscores become hyphens so that pt_BR parses as a tag. A null or empty code yields
        // the root locale, whose tag is und and for which no file is found.
        Locale locale = Locale.forLanguageTag(code == null ? "" : code.replace('_', '-'));
        Properties loaded = read(locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "_" + locale.getCountry()));
        if (loaded == null) {
            loaded = read(locale.getLanguage());
        }
        languageCode = locale.toLanguageTag();
        texts = loaded == null ? new Properties() : loaded;
    }

    private static Properties read(String suffix) {
        if (suffix.isEmpty()) {
            return null;
        }
        try (InputStream in = I18n.class.getResourceAsStream("i18n/messages_" + suffix + ".properties")) {
            if (in == null) {
                return null;
            }
            Properties p = new Properties();
            // The file is read as UTF-8 because Properties.load on a raw stream assumes
            // ISO-8859-1.
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return p;
        } catch (IOException e) {
            // A file that cannot be read is treated like a missing one.
            return null;
        }
    }
}
