package CROSS.client;

/**
 * The client's name for {@link CROSS.global.Os}. It adds nothing.
 */
public class Os extends CROSS.global.Os {
}
