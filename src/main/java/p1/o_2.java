package p1;

/**
 * PlatformModule's companion; it holds nothing.
 */
public final class o_2 {
}
