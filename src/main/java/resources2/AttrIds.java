/*
 * Three attribute resource ids, assigned in a static block, so they are not compile-time constants
 * that callers inline.
 */
package resources2;

public abstract class AttrIds {

  public final static int attrFirst;
  public final static int attrSecond;
  public final static int attrThird;

  static {
    attrFirst = 2130968617;
    attrSecond = 2130968928;
    attrThird = 2130968987;
  }

}
