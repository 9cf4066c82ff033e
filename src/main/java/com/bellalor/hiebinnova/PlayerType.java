/*
 * Names two player kinds, STREAM and DOWNLOAD; the enum carries no data or behaviour.
 */
package com.bellalor.hiebinnova;

public enum PlayerType
{
  STREAM, DOWNLOAD
}
