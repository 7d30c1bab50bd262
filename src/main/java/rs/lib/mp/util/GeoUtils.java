/*
 * Great-circle distance between coordinates, plus thin forwards to the platform's main-thread and
 * id services.
 */
package rs.lib.mp.util;

import rs.lib.mp.Platform;

public final class GeoUtils {
    private GeoUtils() {
    }

    /**
     * Haversine formula on inputs in degrees; taking atan2 of √a and √(1−a) keeps the angle
     * accurate for both very close and nearly opposite points.
     */
    public static final double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = MathUtils.toRadians(lat2 - lat1);
        double dLon = MathUtils.toRadians(lon2 - lon1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(MathUtils.toRadians(lat1)) * Math.cos(MathUtils.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double R = 6371;  // Радиус Земли в километрах
        return R * c * 1000;  // Расстояние в метрах
    }

    /**
     * Throws only when thread checks are enabled and the caller is on the main thread.
     */
    public static final void checkNotWorkerThread() {
        if (Platform.isThreadCheckEnabled()) {
            if (Platform.getMainThread().isCurrentThread()) {
                throw new RuntimeException("Not worker thread");
            }
        }
    }

    public static final void processMessages() {
        Platform.getMainThread().processMessages();
    }

    /**
     * Base-16 text of the platform's current id; a negative id keeps a leading minus sign.
     */
    public static final String currentIdHex() {
        long id = Platform.getCurrentId();
        return Long.toString(id, 16);
    }
}
