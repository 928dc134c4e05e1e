/*
 * Builds a static set of ten valve items with ids 1 to 10 when the class loads, and keeps them
 * both in a list and in a map keyed by id. Each ValveItem holds a name, a pic string, an address,
 * a dirty flag and its list of cycles. sortCycle rewrites that list into a clean daily schedule.
 * It keeps one cycle per start time, orders them by time of day and renumbers them from 1. It then
 * shortens any cycle that runs into the next one, including the last cycle wrapping past midnight
 * into the first.
 */
package com.valtavia.app.aquastar.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Define a list of ValveItem
 */
public class ValveContent {

    /**
     * An array of valve items.
     */
    public static final List<ValveItem> ITEMS = new ArrayList<ValveItem>();

    /**
     * A map of valve items, by ID.
     */
    public static final Map<Integer, ValveItem> ITEM_MAP = new HashMap<Integer, ValveItem>();

    /**
     * Number of items created by the static block.
     */
    private static final int COUNT = 10;

    static {
        // Add some sample items.
        for (int i = 1; i <= COUNT; i++) {
            // Item i gets name "i" and pic "Item i", since the constructor takes name before pic.
            addItem(createDummyItem(i));
        }
    }

    /**
     * Both collections get the same object; a repeated id would replace the map entry but add a
     * second list entry.
     */
    private static void addItem(ValveItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    private static ValveItem createDummyItem(int position) {
        return new ValveItem(position, String.valueOf(position), "Item " + position, "");
    }


    /**
     * A ValveItem representing a piece of content.
     */
    public static class ValveItem {
        public String pic;
        public final String sprinklerMacAddress;
        private String name;
        public List<MyCycle> myCycles = new ArrayList<MyCycle>();
        /**
         * Only setDirty and resetDirty change this flag; sortCycle leaves it as it is.
         */
        private boolean dirty = false;
        public int id;

        public ValveItem(int id, String name, String pic, String sprinklerMacAdd) {
            this.id = id;
            this.name = name;
            this.pic = pic;
            this.sprinklerMacAddress = sprinklerMacAdd;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }

        public boolean isCycleDirty() {
            return dirty;
        }
        public void resetDirty() {
            dirty = false;
        }
        public void setDirty() {
            dirty = true;
        }

        @Override
        public String toString() {
            return id + " " + name;
        }

        public void sortCycle() {
            HashMap<Integer,MyCycle> hashMap = new HashMap<>();

            for(MyCycle c : myCycles) {
                // Start time in minutes after midnight, used as the key: 07:30 gives 450.
                int offset = c.hour*60+c.minute;
                if (hashMap.containsKey(offset)) {
                    //same starting time, keep the longest duration
                    if (hashMap.get(offset).duration > c.duration) {
                        // A stored cycle is kept only when its duration is strictly longer; on
                        // equal durations the later cycle in the list replaces it.
                        continue;
                    }
                }
                // The list ends up holding copies, so the cycle objects passed in earlier are not
                // edited by the trimming below.
                hashMap.put(offset, new MyCycle(c));
            }

            myCycles.clear();
            // HashMap order is undefined, so the list is sorted next.
            for (Map.Entry<Integer, MyCycle> entry : hashMap.entrySet()) {
                MyCycle cl = entry.getValue();
                myCycles.add(cl);
            }

            Calendar calendar = Calendar.getInstance();
            // Both cycles are placed on the same day, so the order follows hour*60+minute.
            MyCycleCompare myCycleCompare = new MyCycleCompare(calendar);
            Collections.sort(myCycles, myCycleCompare);
            MyCycle preCycle = null;
            int index1 = 1;
            for (MyCycle myCycle : myCycles) {
                // Indices are reassigned 1..n in time order, whatever they were before.
                myCycle.setIndex(index1);
                index1++;
                if (preCycle != null) {
                    //check the time
                    int preStart = preCycle.hour*60 + preCycle.minute;
                    int preEnd = preCycle.hour*60 + preCycle.minute + preCycle.duration;

                    int start = myCycle.hour*60 + myCycle.minute;

                    Log.d("lai_cycle", "preStart:" + preStart);
                    Log.d("lai_cycle", "preEnd:" + preEnd);
                    Log.d("lai_cycle", "start:" + start);

                    // Overlap trims the earlier cycle to end at the next start: 07:00 for 40
                    // (420..460) followed by 07:30 (450) leaves 30 minutes; preEnd equal to start
                    // changes nothing.
                    if (preEnd >= start) {
                        preCycle.duration = start - preStart;
                        Log.d("lai_cycle", "preCycle.duration:" + preCycle.duration);
                    }
                }
                preCycle = myCycle;
            }
            // Zero or one cycle needs no midnight check.
            if (myCycles.size() < 2) {
                return;
            }

            Log.d("lai_cycle","3.check the last cycle");
            int last = myCycles.size()-1;
            Log.d("lai_cycle","last:" + last);

            int lastStart = myCycles.get(last).hour*60+myCycles.get(last).minute;
            int lastEnd = myCycles.get(last).hour*60+myCycles.get(last).minute+myCycles.get(last).duration;
            // The first start is moved to the next day: a last cycle at 23:30 for 60 ends at 1470,
            // the first at 00:15 becomes 1455, so the last one is cut to 45.
            int firstStart = myCycles.get(0).hour*60+myCycles.get(0).minute + 24*60;

            Log.d("lai_cycle", "last Start:" + lastStart);
            Log.d("lai_cycle", "last end:" + lastEnd);
            Log.d("lai_cycle", "firstStart:"+firstStart);

            if (lastEnd >= firstStart) {
                myCycles.get(last).duration = firstStart-lastStart;
            }
            Log.d("lai_cycle", "myCycles.get(last).duration :" + myCycles.get(last).duration );
        }

        public class MyCycleCompare implements Comparator<MyCycle> {
            Calendar mCalendar;
            MyCycleCompare(Calendar calendar) {
                mCalendar = calendar;
            }
            @Override
            public int compare(MyCycle o1, MyCycle o2) {
                // Each call builds a fresh calendar from mCalendar, so the shared calendar is not
                // moved.
                return Long.compare(o1.wateringStartTimeInMillis(mCalendar),
                        o2.wateringStartTimeInMillis(mCalendar));
            }
        }
    }
}
