/*
 * Holds constant short tables of resource ids and index values, shared as interface fields.
 */
package unnamed;

/**
 * Resource id tables.
 */
public interface ResourceIds {

  public static final short[] primaryIds =  {2,3,1,4,134,11,12,13,14,15,136,5,6,7,8,9,10,135,16,17,18,19,20,21,22,137,0,2,36,37,39};

  public static final short[] secondaryIds = {0x22,0x23,0x1F,0x20,0x21,0x0B};

  public static final short[] tertiaryIds = {192,193,191,194,195,196,197,198,199,200,201,202,203,204,205,206,207,208,209,210,211,212,213,214,215,216,217,179,182};

  /**
   * Each entry equals its position, so looking up indexes 0 to 7 returns the same index.
   */
  public static final short[] indexes =  { 0, 1, 2, 3, 4, 5, 6, 7 };
}
