package telnoto.basLink.util;

public class StringUtil {

    /**
     * the number that ends the string: "预算科目23" gives 23, no digits gives 0
     */
    public static int getSuffixAsNumber(String str) {
        int start = str.length();
        while (start > 0 && Character.isDigit(str.charAt(start - 1))) {
            start--;
        }
        if (start == str.length()) {
            return 0;
        }
        // A digit run beyond int range, such as "a9999999999", throws NumberFormatException.
        return Integer.parseInt(str.substring(start));
    }

}
