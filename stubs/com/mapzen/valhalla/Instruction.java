// Stand-in for the Valhalla routing client's Instruction (com.mapzen): no served release of the
// client has the form this app calls, so the routing client is written here from its callers.
package com.mapzen.valhalla;

/**
 * One maneuver of a route.
 */
public class Instruction {

    private final String humanTurnInstruction;
    private final int integerInstruction;
    private final int beginIndex;

    /**
     * beginIndex is the maneuver's first point in the whole route geometry (all legs).
     */
    Instruction(String humanTurnInstruction, int integerInstruction, int beginIndex) {
        this.humanTurnInstruction = humanTurnInstruction;
        this.integerInstruction = integerInstruction;
        this.beginIndex = beginIndex;
    }

    /**
     * The maneuver's text, e.g. "Turn right onto Main Street.".
     */
    public String getHumanTurnInstruction() {
        return humanTurnInstruction;
    }

    /**
     * The Valhalla maneuver type, e.g. 10 right, 4 destination.
     */
    public int getIntegerInstruction() {
        return integerInstruction;
    }

    int getBeginIndex() {
        return beginIndex;
    }
}
