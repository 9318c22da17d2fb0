/*
 * Picks one set of download status texts, English or Chinese, once when the class loads and
 * exposes them as static fields. The static initializer calls the selector, which reads the
 * default locale's display language and copies each entry of the matching array into its field by
 * position. Locale changes after loading are not picked up, because the selection runs only from
 * the static block.
 */
package com.jalvatia.download.text;

import java.util.Locale;

public final class DownloadMessages {

    /**
     * The text fields below are filled from indexes 0 through 12 of whichever array is chosen, so
     * each field's position in this list matches its array index.
     */
    public static String preparingText;
    public static String downloadingText;
    public static String completeText;
    public static String failedText;
    public static String pleaseWaitText;
    public static String downloadingNowText;
    public static String networkUnavailableText;
    public static String marketName;
    public static String sdCardUnavailableText;
    public static String sdCardFullText;
    public static String fileMissingText;
    public static String fileIoErrorText;
    public static String beginDownloadText;

    /**
     * Display name of the default locale's language, kept from the selection step and read only
     * there.
     */
    private static String displayLanguage;

    /**
     * Both arrays hold thirteen entries in the same order. A new message needs an entry in each
     * array and an assignment in each branch, or the index lookup fails while the class loads.
     */
    static final String[] englishMessages = new String[]{
        "Preparing to download.",
        "Download in progress.",
        "Download complete.",
        "Error happens while downloading.",
        "Please wait, will download soon.",
        "Downloading the file now.",
        "Network unavailable, will auto resume after recovery.",
        "Android Market",
        "SDCard not available, operation canceled.",
        "SDCard is almost full, pls clean up SDCard at first.",
        "Download error, file not exist in server.",
        "File System IO error",
        "Begin download"
    };
    static final String[] chineseMessages = new String[]{
        "\u6b63\u5728\u51c6\u5907\u4e0b\u8f7d",
        "\u6b63\u5728\u4e0b\u8f7d",
        "\u4e0b\u8f7d\u6210\u529f",
        "\u4e0b\u8f7d\u5931\u8d25",
        "\u60a8\u7684\u5e94\u7528\u5f00\u59cb\u4e0b\u8f7d\uff0c\u7a0d\u540e\u5c06\u63d0\u793a\u60a8\u5b89\u88c5\uff01",
        "\u60a8\u7684\u5e94\u7528\u6b63\u5728\u4e0b\u8f7d\uff0c\u8bf7\u7a0d\u7b49",
        "\u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c \u7f51\u7edc\u6062\u590d\u540e\u4f1a\u81ea\u52a8\u6062\u590d\u4e0b\u8f7d",
        "\u5b89\u5353\u5546\u5e97",
        "SD\u5361\u4e0d\u5b58\u5728\uff0c \u8bf7\u7a0d\u540e\u518d\u8bd5.",
        "SD\u5361\u7a7a\u95f4\u4e0d\u8db3\uff0c \u8bf7\u91ca\u653e\u4e9b\u7a7a\u95f4\u540e\u518d\u8bd5.",
        "\u4e0b\u8f7d\u5931\u8d25\uff1a\u8be5\u6587\u4ef6\u5728\u670d\u52a1\u5668\u4e0d\u5b58\u5728.",
        "\u6587\u4ef6IO\u9519\u8bef",
        "\u5f00\u59cb\u4e0b\u8f7d"
    };

    static {
        // Runs during class initialization, so each text field is set before outside code first
        // reads it.
        initMessages();
    }

    private static void initMessages() {
        displayLanguage = Locale.getDefault().getDisplayLanguage();
        // Both names are rendered in the default locale's display language, so a Chinese default
        // locale matches whatever language those names appear in. Every other locale falls back to
        // English.
        if (displayLanguage.startsWith(Locale.CHINESE.getDisplayName())) {
            preparingText = chineseMessages[0];
            downloadingText = chineseMessages[1];
            completeText = chineseMessages[2];
            failedText = chineseMessages[3];
            pleaseWaitText = chineseMessages[4];
            downloadingNowText = chineseMessages[5];
            networkUnavailableText = chineseMessages[6];
            marketName = chineseMessages[7];
            sdCardUnavailableText = chineseMessages[8];
            sdCardFullText = chineseMessages[9];
            fileMissingText = chineseMessages[10];
            fileIoErrorText = chineseMessages[11];
            beginDownloadText = chineseMessages[12];
        } else {
            preparingText = englishMessages[0];
            downloadingText = englishMessages[1];
            completeText = englishMessages[2];
            failedText = englishMessages[3];
            pleaseWaitText = englishMessages[4];
            downloadingNowText = englishMessages[5];
            networkUnavailableText = englishMessages[6];
            marketName = englishMessages[7];
            sdCardUnavailableText = englishMessages[8];
            sdCardFullText = englishMessages[9];
            fileMissingText = englishMessages[10];
            fileIoErrorText = englishMessages[11];
            beginDownloadText = englishMessages[12];
        }
    }
}
