/*
 * Holds each thread's own SaveDataContext. A value stays set on its thread until it is replaced.
 */
package kd.epm.eb.common.olapdao;

public class OlapContext {

    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    public static SaveDataContext getSaveDataContext() {
        return SAVE_DATA_CONTEXT.get();
    }

    public static void setSaveDataContext(SaveDataContext saveDataContext) {
        SAVE_DATA_CONTEXT.set(saveDataContext);
    }
}
