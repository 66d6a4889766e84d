package kd.epm.eb.common.utils;

// commons-lang3 does the work
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
