/*
 * Stand-in for the Oracle JDBC driver's oracle.sql.CharacterSet, which cannot be had here. It holds
 * only the members that DBUtils calls and knows the ids of a few common Oracle character sets.
 */
package oracle.sql;

/**
 * A database character set, known by its Oracle id.
 */
public class CharacterSet
{
  private final String name;

  private CharacterSet(String name)
  {
    this.name = name;
  }

  /**
   * Make the character set of the given id; an id that is not known gives an unknown set.
   *
   * @param id the Oracle character set id
   */
  public static CharacterSet make(int id)
  {
    switch(id) {
      case 1: return new CharacterSet("US7ASCII");
      case 31: return new CharacterSet("WE8ISO8859P1");
      case 178: return new CharacterSet("WE8MSWIN1252");
      case 871: return new CharacterSet("UTF8");
      case 873: return new CharacterSet("AL32UTF8");
      case 2000: return new CharacterSet("AL16UTF16");
      default: return new CharacterSet(null);
    }
  }

  /**
   * @return true if the id is not a known character set
   */
  public boolean isUnknown()
  {
    return name == null;
  }
}
