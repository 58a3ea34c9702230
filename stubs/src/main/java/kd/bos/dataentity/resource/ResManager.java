// Stand-in for the platform's resource manager: returns the given text (no translations) and fills
// its %1, %2 or %1$s placeholders with the arguments.
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResManager {

    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+)(\\$s)?");

    public static String loadKDString(String text, String key, String app) {
        return text;
    }

    public static String loadResFormat(String text, String key, String app, Object... args) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1)) - 1;
            String value = index < args.length ? String.valueOf(args[index]) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
