/*
 * Fetches nearby Twitter places for a location unless the cached list is close enough to reuse.
 * The caller passes the previous list, the point it was fetched at and the current point.
 * inBackground either queries the API or echoes the old list, and the GetPlacesResult holds the
 * list and the anchor point to pass back next time. Errors are stored in the result, not thrown,
 * so BaseAsyncTask delivers them to failed.
 */
package com.bridavik.net.tasks;

import com.jalrino.BridavikApplication;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.jalrino.model.twitter.Place;

import java.util.List;

public class GetPlacesAsyncTask extends BaseAsyncTask<GetPlacesAsyncTask.GetPlacesAsyncTaskParams, GetPlacesAsyncTask.GetPlacesResult> {

    public GetPlacesAsyncTask(BridavikApplication application) {
        super(application);
    }

    public GetPlacesAsyncTask(TwitterApiPlus api) {
        super(api);
    }

    @Override
    public GetPlacesResult inBackground(GetPlacesAsyncTaskParams... allParams) {
        // With no parameters or no API wrapper the task returns null, which deliverResult reports
        // as success(null).
        if (allParams != null && allParams.length != 0 && getApi() != null) {
            GetPlacesAsyncTaskParams params = allParams[0];
            GetPlacesResult result = new GetPlacesResult();
            try {
                double[] loc1 = new double[2];
                double[] loc2 = new double[2];
                DistanceCalculator distanceCalculator = new DistanceCalculator();
                loc1[0] = params.placesLastLatitude;
                loc1[1] = params.placesLastLongitude;
                loc2[0] = params.currentLatitude;
                loc2[1] = params.currentLongitude;

                // CalculationByDistance returns meters, so this refetches when the user is more
                // than 5 m from the last fetch point, or when no list is cached.
                if ((distanceCalculator.CalculationByDistance(loc1, loc2) > 5 || params.lastPlacesSet == null)) {
                    try {
                        result.lastPlacesSet = getApi().getTwitterApi().getPlaces(params.currentLatitude, params.currentLongitude);
                    } catch (Exception e) {
                        // If getPlaces throws, searchPlaces is tried for the same point; if that
                        // throws too, the outer catch stores its exception.
                        result.lastPlacesSet = getApi().getTwitterApi().searchPlaces(params.currentLatitude, params.currentLongitude);
                    }
                    result.placesLastLatitude = params.currentLatitude;
                    result.placesLastLongitude = params.currentLongitude;

                } else {
                    // The old anchor point is kept, not the current one, so small moves add up
                    // until they pass 5 m from where the list was fetched.
                    result.lastPlacesSet = params.lastPlacesSet;
                    result.placesLastLatitude = params.placesLastLatitude;
                    result.placesLastLongitude = params.placesLastLongitude;
                }
            } catch (Exception e) {
                result.setException(e);
            }
            return result;
        }
        return null;
    }

    public static class GetPlacesResult extends ExceptionHolder {
        public List<Place> lastPlacesSet;
        public double placesLastLatitude;
        public double placesLastLongitude;
    }

    public static class GetPlacesAsyncTaskParams {
        public List<Place> lastPlacesSet;
        public double placesLastLatitude;
        public double placesLastLongitude;

        public double currentLatitude;
        public double currentLongitude;
    }

    private static class DistanceCalculator {

        private static double EARTH_RADIUS_IN_METERS = 6372797.560856;

        /**
         * Haversine distance: for a 0.001 degree latitude change and no longitude change, c is
         * about 1.745e-5 radians and the result about 111 m.
         */
        public double CalculationByDistance(double[] loc1, double[] loc2) {
            double distance = 0;
            double lat1 = loc1[0];
            double lat2 = loc2[0];
            double lon1 = loc1[1];
            double lon2 = loc2[1];
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);
            double a = Math.sin(dLat / 2)
                    * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat1))
                    * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2)
                    * Math.sin(dLon / 2);
            double c = 2 * Math.asin(Math.sqrt(a));
            distance = (EARTH_RADIUS_IN_METERS * c);
            return distance;
        }
    }

}
