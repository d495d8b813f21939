/*
 * Turns a stream of NMEA text into GpsData updates. append joins the pieces of each sentence in
 * pending and hands complete ones to parse. parse checks the checksum, splits the fields and picks
 * the sentence type by the last three letters of the address. Positions from GGA and RMC are built
 * by position and toDegrees and go straight into model.location, while counts and DOP are
 * collected in a fresh GpsData and passed to model.merge at the end. A bad number drops only that
 * sentence.
 */
package com.welraren.gps.serialgps;

import android.location.Location;
import android.location.LocationManager;

import com.welraren.AppState;
import com.welraren.model.GpsData;
import com.welraren.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes NMEA text one line at a time, logs each sentence and fills a GpsData from GGA, RMC, GSA
 * and GSV: location, dop (HDOP text as in the sentence), fixedCount (satellites in use) and
 * totalCount (satellites in view). A line cut at the end of a read is kept until its rest comes.
 */
public class NmeaLogger {

    private final String tag = "NmeaLogger";
    private final GpsData model;
    /**
     * Holds the sentence being assembled; it is empty between sentences.
     */
    private final StringBuilder pending = new StringBuilder();
    // Satellites in view per talker (GP, GL, ...), summed into totalCount.
    private final Map<String, Integer> satellitesInView = new HashMap<String, Integer>();

    /**
     * Fills AppState.serialGpsData, as the serial GPS needs.
     */
    public NmeaLogger() {
        this(AppState.serialGpsData);
    }

    public NmeaLogger(GpsData model) {
        this.model = model;
    }

    /**
     * A sentence is parsed once its "*hh" checksum has come. One without a checksum is parsed
     * when the next sentence starts. Text with no sentence start before it is dropped.
     */
    public void append(String line) {
        // Trimming drops the line end, so the pieces of a cut sentence are joined without any gap.
        String text = line.trim();
        if (text.length() == 0) return;

        if (text.charAt(0) == '$') {
            // A sentence still pending when the next one starts is parsed as it stands.
            if (pending.length() > 0) parse(pending.toString());
            pending.setLength(0);
        } else if (pending.length() == 0) {
            return;
        }
        pending.append(text);

        // star + 3 means both checksum digits have come. A complete sentence is parsed at once,
        // while a piece ending in "*4" waits for its last digit.
        int star = pending.indexOf("*");
        if (star >= 0 && pending.length() >= star + 3) {
            parse(pending.toString());
            pending.setLength(0);
        }
    }

    private void parse(String sentence) {
        LogUtil.debug(tag, sentence);
        try {
            int star = sentence.indexOf('*');
            // body is the text between '$' and '*', the part the checksum covers.
            String body = sentence.substring(1, star >= 0 ? star : sentence.length());
            if (star >= 0) {
                int sum = 0;
                // XOR of every body character: for a body of "AB" that is 0x41 ^ 0x42 = 0x03, so
                // the sentence must end in "*03".
                for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
                if (Integer.parseInt(sentence.substring(star + 1, star + 3), 16) != sum) {
                    LogUtil.debug(tag, "Checksum mismatch: " + sentence);
                    return;
                }
            }

            // The -1 limit keeps trailing empty fields, so the field indexes used below stay valid
            // for a sentence that ends in empty fields.
            String[] f = body.split(",", -1);
            // The address needs two talker letters and three type letters: "GPGGA" gives talker
            // "GP" and type "GGA".
            if (f[0].length() < 5) return;
            String talker = f[0].substring(0, 2);
            String type = f[0].substring(f[0].length() - 3);
            // A new object for each sentence, holding just what this sentence carries for the
            // merge.
            GpsData data = new GpsData();

            if (type.equals("GGA") && f.length >= 15) {
                // 6 fix quality (0 = no fix), 7 satellites in use, 8 HDOP, 9 altitude
                if (!f[7].isEmpty()) data.fixedCount = Integer.parseInt(f[7]);
                if (!f[8].isEmpty()) data.dop = f[8];
                // A position is taken only when the fix quality is above 0 and both coordinates
                // are present; otherwise model.clearLocation runs.
                if (!f[6].isEmpty() && Integer.parseInt(f[6]) > 0 && !f[2].isEmpty() && !f[4].isEmpty()) {
                    Location location = position(f[2], f[3], f[4], f[5]);
                    if (!f[9].isEmpty()) location.setAltitude(Double.parseDouble(f[9]));
                    model.location = location;
                } else {
                    model.clearLocation();
                }
            } else if (type.equals("RMC") && f.length >= 12) {
                // 2 status (A = valid), 7 speed in knots, 8 course over ground
                if ("A".equals(f[2]) && !f[3].isEmpty() && !f[5].isEmpty()) {
                    Location location = position(f[3], f[4], f[5], f[6]);
                    // Knots to metres per second: 10 knots gives 5.14444 m/s.
                    if (!f[7].isEmpty()) location.setSpeed(Float.parseFloat(f[7]) * 0.514444f);
                    if (!f[8].isEmpty()) location.setBearing(Float.parseFloat(f[8]));
                    model.location = location;
                } else {
                    model.clearLocation();
                }
            } else if (type.equals("GSA") && f.length >= 18) {
                // 3-14 ids of the satellites in use, 16 HDOP
                int used = 0;
                // Counts the filled id slots: seven ids and five empty slots give fixedCount 7.
                for (int i = 3; i <= 14; i++) {
                    if (!f[i].isEmpty()) used++;
                }
                data.fixedCount = used;
                if (!f[16].isEmpty()) data.dop = f[16];
            } else if (type.equals("GSV") && f.length >= 4) {
                // 3 satellites in view
                if (!f[3].isEmpty()) {
                    // Every GSV message of a set repeats the total, so put just replaces it. With
                    // GP at 12 and GL at 8 the total is 20. Entries are replaced but never
                    // removed.
                    satellitesInView.put(talker, Integer.parseInt(f[3]));
                    int total = 0;
                    for (int count : satellitesInView.values()) total += count;
                    data.totalCount = total;
                }
            }

            // Runs for every sentence that parsed, including types not handled above, which pass
            // an empty GpsData.
            model.merge(data);
        } catch (NumberFormatException e) {
            LogUtil.debug(tag, "Bad sentence: " + sentence);
        }
    }

    /**
     * NMEA gives ddmm.mmmm / dddmm.mmmm with the hemisphere apart. Speed and course of the last
     * fix are kept, because GGA does not carry them.
     */
    private Location position(String lat, String ns, String lng, String ew) {
        // Copying the last location keeps its speed, bearing and altitude for a GGA fix; RMC then
        // overwrites speed and bearing when it has them.
        Location location = model.location != null ? new Location(model.location) : new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(toDegrees(lat, "S".equals(ns)));
        location.setLongitude(toDegrees(lng, "W".equals(ew)));
        // The fix time is the device clock at parse time, not the time carried in the sentence.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private double toDegrees(String value, boolean negative) {
        double v = Double.parseDouble(value);
        // Degrees are the digits before the last two in front of the point: "4807.038" gives 48 +
        // 7.038 / 60 = 48.1173, negated for S or W.
        int degrees = (int) (v / 100);
        double result = degrees + (v - degrees * 100) / 60;
        return negative ? -result : result;
    }
}
