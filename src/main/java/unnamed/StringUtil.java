/*
 * Static helpers for null-tolerant string tests, byte-array comparison, UTF-8 conversion with a
 * platform-charset fallback, joining, case-insensitive comparison and truncation to a font width.
 * The only state is a language setting read once from the LANG application property.
 */
package unnamed;

import Main.MORANGE;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class StringUtil {
    public static final boolean isEmpty(String s) {
        return s == null || "".equals(s);
    }

    public static final String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static final String defaultIfEmpty(String s, String d) {
        return isEmpty(s) ? d : s;
    }

    /**
     * Evaluated once at class load, so the application instance must already exist; a missing or
     * empty LANG gives en.
     */
    public static String language = defaultIfEmpty(
            MORANGE.instance.getAppProperty("LANG"), "en");

    /**
     * Only English adds an s, and only when v is above 1: (file, 2) gives files, while (file, 1)
     * and (file, 0) stay file.
     */
    public static final String pluralize(String s, int v) {

        if (!"en".equals(language))
            return s;
        else
            return v > 1 ? s + "s" : s;
    }

    /**
     * Either array being null gives false; an empty prefix matches any non-null buffer.
     */
    public static final boolean startsWithBytes(byte[] buf, byte[] pfx) {
        if (buf != null && pfx != null) {
            if (buf.length < pfx.length) {
                return false;
            }

            for (int i = 0; i < pfx.length; i++) {
                if (buf[i] != pfx[i]) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Two null arrays count as unequal, because any null input gives false.
     */
    public static final boolean equalsBytes(byte[] a, byte[] b) {
        if (a != null && b != null) {
            if (a.length != b.length) {
                return false;
            }

            for (int i = 0; i < b.length; i++) {
                if (a[i] != b[i]) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public static final boolean isAlphanumeric(char c) {
        return c >= '0' && c <= '9' ||
                c >= 'A' && c <= 'Z' ||
                c >= 'a' && c <= 'z';
    }

    public static final String decodeUtf8(byte[] buf, int pos, int len) {
        String res = null;
        if (buf == null) {
            return "";
        }
        try {
            // If UTF-8 decoding throws, the catch decodes the same range again with the platform
            // default charset.
            res = new String(buf, pos, Util.gcIfLowMemory(len), "UTF-8");
        } catch (Exception ex2) {
            res = new String(buf, pos, Util.gcIfLowMemory(len));
        }
        return res;
    }

    public static final String decodeUtf8(byte[] buf) {
        return buf == null ? "" : decodeUtf8(buf, 0, buf.length);
    }

    public static final byte[] toUtf8Bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    public static final int parseIntOr(String v, int d) {
        try {
            return Integer.parseInt(v);
        } catch (Exception ex) {
            return d;
        }
    }

    /**
     * Null tokens before the last are skipped together with their delimiter, so [a, null, b]
     * joined with a comma gives a,b. The last token is appended without that check.
     */
    public static final String join(Vector tokens, String delim) {
        if (tokens == null || tokens.isEmpty()) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < tokens.size() - 1; i++) {
                String s;
                if ((s = (String) tokens.elementAt(i)) != null) {
                    sb.append(s).append(delim);
                }
            }
            sb.append((String) tokens.elementAt(tokens.size() - 1));
            return sb.toString();
        }
    }

    public static final String truncateToWidth(String s, Font f, int w) {
        if (f.stringWidth(s) <= w) {
            return s;
        }
        // Counting starts at the width of the ellipsis, so the cut leaves room for it. With w 30,
        // an ellipsis 9 wide and 6-pixel characters, the fourth character brings the total to 33,
        // so the result keeps three characters plus the ellipsis.
        int currentWidth = f.stringWidth("...");
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            currentWidth += f.charWidth(chars[i]);
            if (currentWidth > w) {
                return new StringBuffer().append(s.substring(0, i))
                        .append("...").toString();
            }
        }
        return s;
    }

    /**
     * Returns the difference of the first unequal lowercased characters, otherwise the length
     * difference: abc against ABD gives c minus d, which is -1, and ab against ABC gives -1.
     */
    public static final int compareIgnoreCase(String s1, String s2) {
        int len = Math.min(s1.length(), s2.length());

        for (int i = 0; i < len; i++) {
            int az = Character.toLowerCase(s1.charAt(i)) -
                    Character.toLowerCase(s2.charAt(i));
            if (az != 0) {
                return az;
            }
        }
        return s1.length() - s2.length();
    }

    public static final boolean equalsIgnoreCase(String a, String b) {
        return compareIgnoreCase(a, b) == 0;
    }

    public static final boolean equalsNonEmpty(String a, String b) {
        return !isEmpty(a) &&
                !isEmpty(b) &&
                a.equals(b);
    }

    /**
     * Null or empty strings never match; otherwise the last b.length() characters of a are
     * compared with b, ignoring case.
     */
    public static final boolean endsWithIgnoreCase(String a, String b) {
        return !isEmpty(a) &&
                !isEmpty(b) &&
                a.length() >= b.length() &&
                a.regionMatches(true, a.length() - b.length(), b, 0, b.length());
    }

    /**
     * removeSuffix(Photo.PNG, .png) gives Photo; in every other case a comes back unchanged, null
     * included.
     */
    public static final String removeSuffix(String a, String b) {
        if (endsWithIgnoreCase(a, b)) {
            return a.substring(0, a.length() - b.length());
        }
        return a;
    }
}
