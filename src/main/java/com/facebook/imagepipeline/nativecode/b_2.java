package com.facebook.imagepipeline.nativecode;

/**
 * Parameter checks: i fails with a NullPointerException that names the parameter.
 */
public final class b_2 {
    private b_2() {
    }

    public static void i(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }
}
