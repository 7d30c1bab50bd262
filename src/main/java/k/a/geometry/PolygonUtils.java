/*
 * Point-in-polygon test over a flat array of x, y pairs, with the pairs read as vertices in order.
 */
package k.a.geometry;

public class PolygonUtils {
    // Even-odd ray casting test, poly holds x, y pairs.
    public static boolean containsPoint(double x, double y, double[] poly) {
        int count = (int) (poly.length / 2f);
        int j = count - 1;
        boolean inside = false;
        for (int i = 0; i < count; i++) {
            // An edge counts only when one endpoint is strictly below y and the other at or above
            // it. A vertex shared by two edges is thus counted once, and horizontal edges, which
            // would divide by zero below, are skipped.
            if (
                    (poly[i * 2 + 1] < y && poly[j * 2 + 1] >= y)
                            || (poly[j * 2 + 1] < y && poly[i * 2 + 1] >= y)) {
                if (poly[i * 2] <= x || poly[j * 2] <= x) {
                    // The x at which the edge crosses height y is interpolated, and each crossing
                    // strictly left of the point flips inside.
                    if ((poly[i * 2] + (y - poly[i * 2 + 1]) /
                            (poly[j * 2 + 1] - poly[i * 2 + 1]) * (poly[j * 2] - poly[i * 2])) < x) {
                        inside = !inside;
                    }
                }
            }
            j = i;
        }
        return inside;
    }
}
