package com.norrino.StarWalk2Free.resources;

/**
 * Android resource IDs.
 */
public final class R {

    private R() {}

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f100000;
    }
}
