/*
 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
 */
package com.bellalor.hiebinnova;

final class ObjectUtil
{
  private ObjectUtil()
  {
  }

  static boolean equal(Object a, Object b)
  {
    return (a == b) || ((a != null) && a.equals(b));
  }
}
