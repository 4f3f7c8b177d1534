/*
 * Tracks the lowest and highest VersionNumber added; both stay null until the first add, which
 * getMax() == null and the "empty" string reveal.
 */
package com.weldarel.bcver;

public class VersionRange {
  private VersionNumber _max;
  private VersionNumber _min;
  
  public VersionRange() {
   // do nothing
  }
  /**
   * After the first add min never exceeds max, so one version can raise the max or lower the min
   * but not both.
   */
  public void add(VersionNumber version) {
    assert version != null;
    
    if (_max == null) {
      _max = version;
      _min = version;
    }
    else if (version.compareTo(_max) > 0) {
      _max = version;
    }
    else if (version.compareTo(_min) < 0) {
      _min = version;
    }
  }
  
  /**
   * Merging an empty range changes nothing; after copying both ends from range, the min check
   * compares range's min with itself and leaves it.
   */
  public void add(VersionRange range) {
    assert range != null;
    if (range.getMax() == null) {
      return;  // noop
    }

    if (_max == null) {
      _max = range.getMax();
      _min = range.getMin();
    }
    else if (range.getMax().compareTo(_max) > 0) {
      _max = range.getMax();
    }
    if (range.getMin().compareTo(_min) < 0) {
      _min = range.getMin();
    }
  }
  
  public VersionNumber getMax() {
    return _max;
  }
  
  public VersionNumber getMin() {
    return _min;
  }
  
  public String toString() {
    if (_max == null) {
      return "empty";
    }
    return new StringBuffer()
               .append(_min)
               .append(" -- ")
               .append(_max)
               .toString();
  }
  
}
