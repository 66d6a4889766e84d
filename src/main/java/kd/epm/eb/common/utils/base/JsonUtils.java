/*
 * One shared Jackson ObjectMapper, configured once when the class loads, does all reading and
 * writing. Each IOException is turned into a KDBizException with the same message.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

public class JsonUtils {

    // by fields, so that classes without setters load too
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // null for empty input
    public static <T> T readValue(String json, TypeReference<T> type) {
        try {
            // Both null and "" count as empty and give null without calling Jackson.
            return StringUtils.isEmpty(json) ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * With field visibility set to ANY, private fields are written even when there is no getter.
     */
    public static String getJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
