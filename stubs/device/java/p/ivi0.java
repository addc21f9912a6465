/* Stand-in for host build 9.1.80.2221's p.ivi0, the section order filter owner (order.owner). */
package p;

import java.util.ArrayList;
import java.util.Set;

final class ivi0 {
    static ArrayList<dvi0> c(gx21 state, Set<?> shown) {
        return new ArrayList<>();
    }
}
