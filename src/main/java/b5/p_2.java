package b5;

import java.util.Collections;
import java.util.List;

/**
 * u: an immutable list holding the one item given.
 */
public final class p_2 {
    private p_2() {
    }

    public static <T> List<T> u(T item) {
        return Collections.singletonList(item);
    }
}
