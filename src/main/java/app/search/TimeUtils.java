package app.search;

import java.util.Calendar;

abstract public class TimeUtils {
    /**.
     * Source of the current time.
     */
    static public abstract class Clock {

        /**.
         * The current time in milliseconds.
         * @return Long
         */
        public static Long now() {
            return System.currentTimeMillis();
        };
    }

    /**.
     * Instances of this class represent point of time in present.
     */
    static public class Moment {
        public java.util.Date date;

        public Moment() {
            // The date is fixed when the Moment is made and does not move with the clock.
            date = new java.util.Date(Clock.now());
        }

        /**.
         * Creating a new instance of Moment.
         * @return constructed instance
         */
        public static Moment create() {
            return new Moment();
        }

        public long getMillis() {
            return date.getTime();
        }
    }

    /**
     * Strictly before now, so a calendar equal to the current millisecond is neither past nor
     * future.
     */
    static public boolean isPast(Calendar calendar){
        return Clock.now() > calendar.getTimeInMillis();
    }
    static public boolean isFuture(Calendar calendar){
        return Clock.now() < calendar.getTimeInMillis();
    }
}
