/*
 * Each constant carries the number the native side uses. fromValue maps a number back by a linear
 * search over values(), so 2 gives BLOCK and 7 gives null.
 */
package com.mivenia.xspeed.logic.imc;

/**
 * The network access recommendation the native side reports for this device after its health
 * check, by number.
 */
public enum ImcState {
    UNKNOWN(0),
    ALLOW(1),
    BLOCK(2),
    ISOLATE(3);

    private final int mValue;

    ImcState(int value) {
        mValue = value;
    }

    /**
     * The state for a reported number, or null if there is none.
     */
    public static ImcState fromValue(int value) {
        for (ImcState state : ImcState.values()) {
            if (state.mValue == value) {
                return state;
            }
        }
        return null;
    }
}
