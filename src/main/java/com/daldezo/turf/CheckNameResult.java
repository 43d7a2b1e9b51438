package com.daldezo.turf;

/**
 * Engine answer to a player-name check.
 */
interface CheckNameResult {
    void error();
    void nameAvailable();
    void nameTaken();
    void nameTooShort();
    void nameTooLong();
}
