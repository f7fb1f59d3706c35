package CROSS.local.interf;

/**
 * Token handed along with each elevated request. It carries nothing.
 */
public interface IElevateCaller {
}
