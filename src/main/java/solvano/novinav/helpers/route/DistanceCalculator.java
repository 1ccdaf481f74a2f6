package solvano.novinav.helpers.route;

/**
 * Great-circle distance between two coordinates (haversine formula).
 */
public class DistanceCalculator {

    private static final double EARTH_RADIUS_M = 6371000;

    /**
     * Returns the distance in metres between two points given in degrees.
     */
    public Double distanceBetweenPointsInM(double lat1, double lon1, double lat2, double lon2){
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_M * c;
    }
}
