/* Stand-in for libhcsjpeg.so, which can't be had: the app only loads it, so it is an empty library. */
