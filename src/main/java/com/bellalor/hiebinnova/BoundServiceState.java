package com.bellalor.hiebinnova;

/**
 * State of a bound service as the activity last saw it.
 */
class BoundServiceState
{
}
