package com.nd.android.smartcan.network.util;

import java.text.DecimalFormat;

public class ByteBase {
    private static final DecimalFormat byteFormat = new DecimalFormat();

    /**
     * Escapes bytes for printing: control, space and non-ASCII bytes become a backslash plus the
     * decimal value (0x0A gives "\10", 0xFF gives "\255"). sduLength must not exceed sdu.length.
     */
    public static String byteString(byte[] sdu, int sduLength)
    {
        StringBuffer stringBuffer = new StringBuffer();

        for (int cnt = 0; cnt < sduLength; cnt++)
        {
            // Masking makes the byte unsigned, so 0x80..0xFF fall into the >= 0x7f branch instead
            // of going negative.
            int temp = sdu[cnt] & 0xFF;

            if ((temp <= 0x20) || (temp >= 0x7f))
            {
                stringBuffer.append('\\');
                synchronized (byteFormat)
                {
                    stringBuffer.append(byteFormat.format(temp));
                }
            }
            else if ((temp == '"') ||
                    (temp == '(') ||
                    (temp == ')') ||
                    (temp == '.') ||
                    (temp == ';') ||
                    (temp == '\\') ||
                    (temp == '@') ||
                    (temp == '$')
                    )
            {
                // These punctuation bytes keep their character but get a backslash in front, e.g.
                // '.' becomes "\.".
                stringBuffer.append('\\');
                stringBuffer.append((char) temp);
            }
            else
            {
                stringBuffer.append((char) temp);
            }
        }
        return (stringBuffer.toString());
    }
}
