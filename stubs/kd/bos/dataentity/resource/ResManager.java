package kd.bos.dataentity.resource;

// Stand-in for the host's resource manager: the default text with %1, %2, ... replaced by the args.
public class ResManager {

    public static String loadResFormat(String text, String resKey, String project, Object... args) {
        // from the last index down, so that %1 does not match the start of %10
        for (int i = args.length; i > 0; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }
}
