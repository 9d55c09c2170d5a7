/*
 * Turns a duration into clock text, either by splitting milliseconds into hours, minutes and
 * seconds by hand or by formatting seconds as a UTC time.
 */
package com.ixvoza.bluetoothvoiceRecorder.UI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utility {
    public static  String formateMilliSeccond(long miliSeccond)
    {
        int hour=(int) (miliSeccond/(60*60*1000));
        int minute=(int) ((miliSeccond % (60*60*1000))/(60*1000));
        int seconds=(int) ((miliSeccond % (60*1000))/1000);

        String time="";

        if(hour > 0)
            time=hour+":";

        // Minutes are zero-padded only when hours are shown: 65000 ms gives "1:05", 3660000 ms
        // gives "1:01:00".
        time+=(hour > 0 && minute < 10 ? "0" : "")+minute+":";
        if(seconds < 10)
            time+="0"+seconds;
        else
            time+=seconds;

        return  time;
    }

    public static String geTimeDisplay(long seconds) {
        long miliseconds = seconds * 1000;
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df;
        if(miliseconds >=3600000)
            df = new SimpleDateFormat("HH:mm:ss"); // HH for 0-23
        else
             df = new SimpleDateFormat("mm:ss");
        // UTC keeps the local offset out of the hour field; 3725 seconds formats as "01:02:05".
        df.setTimeZone(tz);

        return df.format(new Date(miliseconds));

    }
}
