/* Stand-in for the native library "rslib" that SystemContext loads: no native method of it is
   declared in the Java code, so it holds nothing. */
