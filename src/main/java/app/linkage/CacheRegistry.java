package app.linkage;

// The classes looked up by name while values are read; the readers hand it on and look nothing up in it.
class CacheRegistry {
}
