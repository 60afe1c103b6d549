package app.loader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {
    /**
     * Fields are read once when the object is built, so the getters return that moment, not the
     * current time.
     */
    final Calendar calendar = Calendar.getInstance();
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);



    public TimeHelper() {

    }

    public Date parseDateTime(String time, String date){
        Date ret = null;
        try {
            // Parsing stops once the pattern is satisfied, so the appended ":00" is ignored. On
            // failure the result is null.
            ret = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALIAN).parse(date+" "+time+":00");
        }catch (ParseException ex){
            ex.printStackTrace();
        }
        return ret;
    }

    public int getDay(){
        return day;
    }

    public int getHour(){
        return hour;
    }

    public int getMinute(){
        return minute;
    }

    public int getMonth(){
        return month;
    }

    public int getYear(){
        return year;
    }


    /**
     * Mode 0 gives "HH:mm". Mode 1 gives hh/(mm+1)/year, e.g. (9, 4, 2024, 1) gives "09/05/2024".
     * Other modes return null.
     */
    public String format( int hh, int mm, int year, int callermode){
        String result;
        String h = hh<10?"0"+hh:Integer.toString(hh);
        String min = mm<10?"0"+mm:Integer.toString(mm);
        String y = Integer.toString(year);
        mm++;
        String m = mm<10?"0"+mm:Integer.toString(mm);

        switch (callermode){
            case 0:
                result = h+":"+min;
                break;
            case 1:
                result = h+"/"+m+"/"+y;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }
}
