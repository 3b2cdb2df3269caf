/*
 * Stand-in for the vendor's native library libfpalgo.so, which FPMatch loads before libfpcore
 * (the vendor's fpcore relies on its algorithms). The vendor's library can't be had; the
 * stand-in's fpcore hands its work on to SourceAFIS, so this one holds nothing to call: it only
 * has to load.
 */
const char fpalgo_standin[] = "fpalgo stand-in: see fpcore.c";
