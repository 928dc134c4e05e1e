/*
 * Models a timer as the app holds it: its identity, its valves with their cycles, the raw property
 * bytes read from it, and live status from scans. A Sprinkler is built either from a database row,
 * whose data column is parsed as JSON, or from a fresh scan result. toJson writes the same keys,
 * in the same Base64 form, that the row constructor reads, so stored properties and cycles survive
 * a save and reload. Property bytes are kept as read, and the String getters turn them into ASCII
 * text.
 */
package com.valtavia.app.aquastar.data;

import android.util.Base64;
import android.util.Log;

import com.valtavia.app.aquastar.data.ValveContent.ValveItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Define a sprinkler, a timer with its valves
 */
public class SprinklerContent {

    /**
     * A Sprinkler holds what the timer's properties read back, its live status and its valves.
     */
    public static class Sprinkler {
        public final String macAddress;
        public String name;
        public String pic;
        public List<ValveItem> valves = new ArrayList<ValveItem>();
        /**
         * Null for a sprinkler loaded from the database until setScanResult is called.
         */
        private MyScanResult scanResult;
        /**
         * The password as text; getPwInByte turns it into ASCII bytes, so "1234" becomes four
         * bytes.
         */
        private String pw;

        // Live status, kept in memory only.
        public int bleSignal;
        public int btLife;
        public byte[] sensor;
        public byte[] manualEC06;
        public byte[] rainDelayInfo;

        // Properties read from the timer; toJson keeps them.
        private byte[] fw;
        private byte[] hw;
        private byte[] model;
        private byte[] manufacture;
        public byte[] bleName;
        private byte[] blePw;
        public byte[] updateTimeInByte;
        public byte[] onOff;
        public byte[] gatewayManual;
        public byte[] rainySetting;
        public byte[] energy;
        public byte[] humidity;
        /**
         * Four frames, saved under keys gw0 to gw3; setGw and getGw accept only indices 0 to 3,
         * and any other index throws ArrayIndexOutOfBoundsException.
         */
        private byte[][] gw = new byte[4][];
        private byte[] s1;

        /**
         * A sprinkler stored in the db: data is the JSON that toJson wrote.
         */
        public Sprinkler(String name, String pic, String mac, String data, String pw, List<ValveItem> valves) {
            this.name = name;
            this.pic = pic;
            this.macAddress = mac;
            this.pw = pw;
            // The list and its ValveItems are used as given, not copied, and the stored cycles are
            // appended to those items below.
            this.valves = valves;
            try {
                // Each property comes back null when its key is absent, because toJson leaves null
                // properties out.
                JSONObject json = new JSONObject(data);
                fw = get(json, "fw");
                hw = get(json, "hw");
                model = get(json, "model");
                manufacture = get(json, "manufacture");
                bleName = get(json, "bleName");
                blePw = get(json, "blePw");
                updateTimeInByte = get(json, "updateTime");
                onOff = get(json, "onOff");
                gatewayManual = get(json, "manual");
                rainySetting = get(json, "rainy");
                energy = get(json, "energy");
                humidity = get(json, "humidity");
                for (int i = 0; i < gw.length; i++) {
                    gw[i] = get(json, "gw" + i);
                }
                s1 = get(json, "s1");
                // A missing cycles object throws here, after the properties above are already set;
                // the catch then logs it, and no cycles are added.
                JSONObject cycles = json.getJSONObject("cycles");
                for (ValveItem valve : valves) {
                    // Cycles are keyed by the valve's id as a string; a valve with no entry gets
                    // no cycles, and each frame is decoded back to bytes for MyCycle.
                    JSONArray frames = cycles.optJSONArray(String.valueOf(valve.id));
                    for (int i = 0; frames != null && i < frames.length(); i++) {
                        valve.myCycles.add(new MyCycle(Base64.decode(frames.getString(i), Base64.NO_WRAP)));
                    }
                }
            } catch (JSONException e) {
                // An unparsable data string fails at once and leaves every property null, while a
                // failure later on keeps what was already read.
                Log.e("Sprinkler", "data of " + mac + " is not readable: " + e.getMessage());
            }
        }

        /**
         * A newly found timer: one valve per valve of its model, ids from 1.
         */
        public Sprinkler(String name, String pic, MyScanResult scanResult) {
            this.name = name;
            this.pic = pic;
            this.macAddress = scanResult.getMacAddress();
            this.scanResult = scanResult;
            this.pw = scanResult.getPw();
            // Valve ids run from 1 to the model's valve count, each named by its id, so a 2-valve
            // model gets valves 1 and 2, named "1" and "2".
            for (int id = 1; id <= scanResult.getValvesCounts(); id++) {
                valves.add(new ValveItem(id, String.valueOf(id), pic, macAddress));
            }
        }

        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                put(json, "fw", fw);
                put(json, "hw", hw);
                put(json, "model", model);
                put(json, "manufacture", manufacture);
                put(json, "bleName", bleName);
                put(json, "blePw", blePw);
                put(json, "updateTime", updateTimeInByte);
                put(json, "onOff", onOff);
                put(json, "manual", gatewayManual);
                put(json, "rainy", rainySetting);
                put(json, "energy", energy);
                put(json, "humidity", humidity);
                // These are the same gw0 to gw3 keys that the row constructor reads.
                for (int i = 0; i < gw.length; i++) {
                    put(json, "gw" + i, gw[i]);
                }
                put(json, "s1", s1);
                JSONObject cycles = new JSONObject();
                // Frames are listed in each valve's myCycles order, which the row constructor
                // keeps when it adds them back.
                for (ValveItem valve : valves) {
                    JSONArray frames = new JSONArray();
                    for (MyCycle cycle : valve.myCycles) {
                        frames.put(Base64.encodeToString(cycle.getByte(), Base64.NO_WRAP));
                    }
                    cycles.put(String.valueOf(valve.id), frames);
                }
                json.put("cycles", cycles);
            } catch (JSONException e) {
                // On failure the object built so far is still returned, so a partial JSON string
                // can be stored.
                Log.e("Sprinkler", "toJson: " + e.getMessage());
            }
            return json.toString();
        }

        /**
         * Null values are skipped, so the key is absent rather than holding an empty string.
         */
        private static void put(JSONObject json, String key, byte[] value) throws JSONException {
            if (value != null) {
                json.put(key, Base64.encodeToString(value, Base64.NO_WRAP));
            }
        }

        /**
         * optString with a null default returns null for an absent key, and get passes that on
         * instead of decoding.
         */
        private static byte[] get(JSONObject json, String key) {
            String value = json.optString(key, null);
            return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
        }

        /**
         * Null becomes an empty string, so the text getters never return null.
         */
        private static String text(byte[] value) {
            return value == null ? "" : new String(value, StandardCharsets.US_ASCII);
        }

        public MyScanResult getScanResult() {
            return scanResult;
        }
        public void setScanResult(MyScanResult scanResult) {
            this.scanResult = scanResult;
        }

        public void setPw(String pw) {
            this.pw = pw;
        }
        public String getPwInString() {
            return pw;
        }
        public byte[] getPwInByte() {
            return pw.getBytes(StandardCharsets.US_ASCII);
        }

        public void setSensor(byte[] value) {
            sensor = value;
        }
        public void setManualInfo(byte[] value) {
            manualEC06 = value;
        }

        public void setFw(byte[] value) {
            fw = value;
        }
        public String getFw() {
            return text(fw);
        }
        public void setHw(byte[] value) {
            hw = value;
        }
        public String getHw() {
            return text(hw);
        }
        public void setModel(byte[] value) {
            model = value;
        }
        public String getModel() {
            return text(model);
        }
        public void setManufacture(byte[] value) {
            manufacture = value;
        }
        public String getManufacture() {
            return text(manufacture);
        }
        public void setBleName(byte[] value) {
            bleName = value;
        }
        public String getBleName() {
            return text(bleName);
        }
        public void setBlePw(byte[] value) {
            blePw = value;
        }
        public String getBlePw() {
            return text(blePw);
        }
        /**
         * btLife in decimal, "0" until the field is set.
         */
        public String getBleBattValue() {
            return String.valueOf(btLife);
        }
        public void setBleUpdateTime(byte[] value) {
            updateTimeInByte = value;
        }
        public void setBleGwOnOff(byte[] value) {
            onOff = value;
        }
        public void setBleManual(byte[] value) {
            gatewayManual = value;
        }
        public void setBleRainy(byte[] value) {
            rainySetting = value;
        }
        public void setBleEnergy(byte[] value) {
            energy = value;
        }
        public void setBleMoisture(byte[] value) {
            humidity = value;
        }
        public void setGw(int index, byte[] value) {
            gw[index] = value;
        }
        public byte[] getGw(int index) {
            return gw[index];
        }
        public void setS1(byte[] value) {
            s1 = value;
        }
    }
}
