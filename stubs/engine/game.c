/* Engine stand-in for libLanmenixGame.so (see README): the game half of the native engine. The Java layer declares no native method of its own here; the library only has to load. */
