package kd.bos.logging;

import java.util.logging.Logger;

// Stand-in for the host's log factory.
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(Logger.getLogger(cls.getName()));
    }
}
