/*
 * Fills "{}" placeholders from left to right.
 */
package kd.epm.eb.common.utils.base;

public class StrUtils {

    // the args in place of the "{}" placeholders, in order
    public static String format(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            // Example: format("a{}", 1, 2) gives "a1": the second search finds no placeholder, so
            // 2 is dropped. format("{} of {}", 3) gives "3 of {}". A null arg prints as null.
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }
}
