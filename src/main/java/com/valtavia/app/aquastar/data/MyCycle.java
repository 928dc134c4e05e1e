/*
 * Holds one watering schedule entry (a start hour and minute, a duration, an enable flag, seven
 * day flags and an index) and converts it to and from the 8-byte record built by getByte and read
 * by setByte. isValid needs a positive duration and at least one day flag set.
 * wateringStartTimeInMillis places the start time on a given calendar day so that entries can be
 * ordered.
 */
package com.valtavia.app.aquastar.data;

import android.content.Context;
import android.util.Log;

import com.valtavia.app.aquastar.R;

import java.util.Calendar;

public class MyCycle {
    public Boolean cycleEnable = true;
    public int mode = 1;
    public int index = 0;
    public int hour = 7;
    public int minute = 0;
    public int duration = 20;
    /**
     * Slot i matches bit i of byte 2 in the byte record; getWeekday hands out this array itself
     * and setWeekday(boolean[]) stores the caller's array, so changes made through either
     * reference reach this object.
     */
    private boolean[] weekday = new boolean[7];

    /**
     * Copies the day flags one by one so the copy does not share its array with the source.
     */
    public MyCycle(MyCycle cycle) {
        index = cycle.index;
        mode = cycle.mode;
        hour = cycle.hour;
        minute = cycle.minute;
        duration = cycle.duration;
        cycleEnable = cycle.cycleEnable;
        for (int i=0; i< weekday.length; i++) {
            weekday[i] = cycle.weekday[i];
        }
    }

    public MyCycle(int i) {
        index = i;
    }

    /**
     * When the first byte is not 0x01, setByte changes nothing and the field defaults stay (index
     * 0, 07:00, 20, enabled, no days).
     */
    public MyCycle(byte []b) {
        setByte(b);
    }

    public boolean isValid() {
        boolean hasWeekday = false;
        for (boolean b: weekday) {
            if (b) {
                hasWeekday = true;
                break;
            }
        }
        return (duration > 0) && hasWeekday;
    }

    public String toString(Context context){
        String weekDay = "";
        for (boolean b:weekday) {
            weekDay += " "+ b;
        }
        return "MyCycle name:" + getName(context) + " cycleEnable:" + cycleEnable + ", startTime:" + hour +":" + minute + ", wateringDuration:" + duration+ ", isValid:" + isValid() + ", weekDay:"+weekDay;
    }

    public String getDuration(Context context) {
        String result = "";
        String[] select = context.getResources().getStringArray(R.array.watering_duration);
        try {
            // Duration 1 reads entry 0; any duration outside the array (0 included) falls back to
            // entry 49, so the resource array must hold at least 50 entries.
            result = select[duration-1];
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            result = select[49];
        }

        return result;
    }

    /**
     * Layout: b[0] mode, b[1] index, b[2] day bits 0-6 plus enable bit 7, b[3] hour, b[4] minute,
     * b[5..6] duration big-endian, b[7] left zero; days 0 and 2 enabled give b[2] = 0x85, duration
     * 300 gives 0x01 0x2C.
     */
    public byte[] getByte() {
        byte[] b = new byte[8];
        b[0] = (byte)(mode & 0xFF);
        b[1] = (byte)(index & 0xFF);
        b[2] = 0;
        for (int i=0; i<7; i++) {
            if (weekday[i]) {
                b[2] |= (int) Math.pow(2, i);
            }
        }
        if (cycleEnable) {
            b[2] |= 0x80;
        }
        b[3] = (byte)(hour & 0xFF);
        b[4] = (byte)(minute & 0xFF);

        b[5] = (byte)((duration  & 0xFF00)>>> 8);
        b[6] = (byte)(duration & 0xFF);
        return b;
    }

    public void setWeekday(int index, boolean b) {
        weekday[index] = b;
    }

    public void setWeekday(boolean []b) {
        weekday = b;
    }

    /**
     * Mode is not read back, and only a record whose first byte is 0x01 is applied.
     */
    public void setByte(byte[] b) {
        if (b[0] == 0x01) {
            index = b[1];
            hour = b[3];
            minute = b[4];
            // Both bytes are masked so the duration is unsigned: 0x01 0x2C gives 300.
            duration = ((b[5] & 0xFF) << 8) | (b[6] & 0xFF);
            Log.d("MyCycle_set", "duration:"+duration);
            weekday[6] = ((b[2] >> 6) & 0x01) ==1;
            weekday[5] = ((b[2] >> 5) & 0x01) ==1;
            weekday[4] = ((b[2] >> 4) & 0x01) ==1;
            weekday[3] = ((b[2] >> 3) & 0x01) ==1;
            weekday[2] = ((b[2] >> 2) & 0x01) ==1;
            weekday[1] = ((b[2] >> 1) & 0x01) ==1;
            weekday[0] = (b[2] & 0x01) ==1;
            cycleEnable = (((b[2] >> 7) & 0x01) ==1);
        }
    }

    public boolean[] getWeekday() {
        return weekday;
    }

    public boolean isWateringDay(int index) {
        return weekday[index];
    }

    /**
     * Works on a copy, so c is left unchanged; hour 7, minute 30 gives that day's local midnight
     * plus 27,000,000 ms.
     */
    public long wateringStartTimeInMillis(Calendar c) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(c.getTimeInMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis() + (hour*60+minute)*60*1000L;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName(Context context) {
        // Fills the cycle_name format with the index as text.
        return String.format(context.getString(R.string.cycle_name), String.valueOf(index));
    }
}
