package w9;

import java.util.Collections;
import java.util.List;

/**
 * e: the shared immutable empty list.
 */
public final class o_2 {
    @SuppressWarnings("rawtypes")
    public static final List e = Collections.EMPTY_LIST;

    private o_2() {
    }
}
