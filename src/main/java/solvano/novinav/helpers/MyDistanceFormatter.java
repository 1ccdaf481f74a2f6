/*
 * Turns distances in meters and speeds in meters per second into display strings, in metric or
 * imperial units.
 */
package solvano.novinav.helpers;

import java.text.DecimalFormat;

public class MyDistanceFormatter {

    public static String formatDistanceToKM(Integer distance){
        String s;
        // Up to and including 1000 m stays in meters, e.g. 1000 gives "1000 m", while 1500 gives
        // "1.5 km".
        if(distance > 1000) {
            DecimalFormat df = new DecimalFormat("#.#");
            Double dist = Double.valueOf(distance);
            dist = dist / 1000;
            s = df.format(dist) + " km";
        }else{
            s = Integer.toString(distance) + " m";
        }
        return s;
    }

    public static String formatDistanceToMPH(Integer distance){
        DecimalFormat df = new DecimalFormat("#.#");
        Double dist = Double.valueOf(distance);
        // Meters to miles, one decimal at most, e.g. 3218 gives "2 mi".
        dist = dist / 1609;
        return df.format(dist) + " mi";
    }

    public static String formatSpeedToKM(float speed){
        // m/s times 3.6 is km/h, e.g. 10 gives "36 km/h".
        Long currentSpeed = Math.round(speed * 3.6);
        return currentSpeed.toString()+" km/h";
    }

    public static String formatSpeedToMPH(float speed){
        // m/s times 2.237 is mph; only the number is returned, without a unit.
        Long currentSpeed = Math.round(speed * 2.237);
        return currentSpeed.toString();
    }
}
