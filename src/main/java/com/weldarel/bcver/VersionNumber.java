/*
 * Wraps a class file version word, with minor in the high 16 bits and major in the low 16, and
 * orders, prints and parses it as "major.minor".
 */
package com.weldarel.bcver;

public class VersionNumber implements Comparable {
  private int _version;
 
  /**
   * Needs exactly two dot-separated integers, major first: "50.3" becomes (3 << 16) | 50, the same
   * packing a class header gives. A wrong part count or a non-numeric part throws BcVerException.
   */
  public static VersionNumber parse(String value) throws BcVerException {
    try {
      String[] parts = value.split("\\.");
      
      if (parts.length != 2) {
        throw new BcVerException(new StringBuffer()
            .append("Bad format for version number: ").append(value)
            .toString());
      }
      
      int major = Integer.parseInt(parts[0]);
      int minor = Integer.parseInt(parts[1]);
      
      return new VersionNumber((minor << 16) | major);
    } catch (NumberFormatException ex) {
      throw new BcVerException(ex);
    }
  }
  
  public VersionNumber(int version) {
    _version = version;
  }
  
  public int getMajor() {
    return _version & 0xFFFF;
  }
  
  public int getMinor() {
    // The final & 0xFFFF keeps the result in 0..65535 when the top bit is set, since >>
    // sign-extends.
    return (_version & 0xFFFF0000) >> 16 & 0xFFFF;
  }
  public String toString() {
    return new StringBuffer()
               .append(getMajor())
               .append(".")
               .append(getMinor())
               .toString();
  }
  /**
   * Orders by major, then minor, so 49.3 sorts before 50.0; this agrees with equals, because equal
   * halves mean an equal packed int.
   */
  public int compareTo(Object o) {
    if (this == o) {
      return 0;
    }
    if (! (o instanceof VersionNumber)) {
      throw new ClassCastException(
                    new StringBuffer()
                          .append("Cannot compare: ")
                          .append(this)
                          .append(" to ")
                          .append(o)
                          .toString());
    }
    
    VersionNumber v = (VersionNumber) o;
    
    if (getMajor() < v.getMajor()) {
      return -1;
    }
    if (getMajor() > v.getMajor()) {
      return 1;
    }
    if (getMinor() < v.getMinor()) {
      return -1;
    }
    if (getMinor() > v.getMinor()) {
      return 1;
    }
    return 0;
  }
  
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (! (o instanceof VersionNumber)) { return false; }
    return _version == ((VersionNumber)o)._version;
  }
  
  public int hashCode() {
    return _version;
  }
  
}
