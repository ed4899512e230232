package com.nd.smartcan.commons.util.code;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese text, upper case without tones (pinyin4j does the work); other characters
 * are kept, upper-cased.
 */
public final class HanziToPinyin {

    private static final HanziToPinyin INSTANCE = new HanziToPinyin();

    private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

    private HanziToPinyin() {
        mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static HanziToPinyin getInstance() {
        return INSTANCE;
    }

    /** "张三" gives "ZHANGSAN". */
    public String getPinYin(String text) {
        return convert(text, false);
    }

    /** "张三" gives "ZS". */
    public String getPinYinFirstChar(String text) {
        return convert(text, true);
    }

    private String convert(String text, boolean firstChar) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid combination
            }
            if (pinyin == null || pinyin.length == 0) {
                result.append(Character.toUpperCase(c));
            } else {
                result.append(firstChar ? pinyin[0].substring(0, 1) : pinyin[0]);
            }
        }
        return result.toString();
    }
}
