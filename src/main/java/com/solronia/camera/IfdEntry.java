/*
 * Holds one TIFF directory entry, ordered by tag number, and marks as stored externally any value
 * too wide for four inline bytes (ASCII over 4, SHORT over 2, LONG over 1, rationals) and every
 * StripOffsets entry.
 */
package com.solronia.camera;

final class IfdEntry implements Comparable {
  int tag;
  int type;
  int count;
  int valueOffset;
  boolean storedExternally;

  @Override
  public final int compareTo(Object obj) {
    IfdEntry ifdentry = (IfdEntry) obj;
    return tag - ifdentry.tag;
  }

  public IfdEntry(int tag, int type, int count, int valueOffset) {
    super();
    if (type == 4 && count > 1 || type == 3 && count > 2 || type == 2
        && count > 4 || type == 10 || type == 5 || tag == 273) {
      storedExternally = true;
    } else {
      storedExternally = false;
    }
    this.tag = tag;
    this.type = type;
    this.count = count;
    this.valueOffset = valueOffset;
  }
}
