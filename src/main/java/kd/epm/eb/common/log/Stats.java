/*
 * A Stats builds one line of text that begins with its name. createStatItem starts a StatItem that
 * collects messages inside brackets. When the item closes, it appends those messages and its
 * elapsed milliseconds to the owning Stats.
 */
package kd.epm.eb.common.log;

// timed items and messages of one run, logged as one line
public class Stats {

    private final StringBuilder text;

    public Stats(String name) {
        text = new StringBuilder(name);
    }

    public StatItem createStatItem(String itemName) {
        return new StatItem(itemName);
    }

    public void appendMessage(String message) {
        text.append(' ').append(message);
    }

    public String toString(String prefix) {
        return prefix + text;
    }

    public class StatItem {

        /**
         * Taken when the item is created, so the elapsed time runs from createStatItem to close.
         */
        private final long start = System.currentTimeMillis();

        private final StringBuilder item;

        private StatItem(String name) {
            item = new StringBuilder(name).append('[');
        }

        public void append(String message) {
            // Example: an item "save" given "3 cells" and closed after 12 ms adds " save[3
            // cells;](12ms)" to the Stats text.
            item.append(message).append(';');
        }

        public void appendAndClose(String message) {
            append(message);
            close();
        }

        /**
         * Each call appends again, with a new elapsed time.
         */
        public void close() {
            appendMessage(item + "](" + (System.currentTimeMillis() - start) + "ms)");
        }
    }
}
